/*
 * NLLB's tokenizer, read from the pack's SentencePiece BPE model (sentencepiece.bpe.model, a
 * protobuf ModelProto). Text is normalized (NFKC, runs of white space folded to one, trimmed),
 * spaces become the word marker with one in front, and the characters are merged pairwise, always
 * the adjacent pair whose merge is the best-scoring piece, until no merge is in the vocabulary;
 * what stays unknown becomes <unk>. Ids follow NLLB's fairseq numbering: <s>=0, <pad>=1, </s>=2,
 * <unk>=3, a piece's id is its SentencePiece id + 1, and the language tokens follow the pieces in
 * NLLB's language-code order.
 */
package network.obsidio.wallet

import java.io.File
import java.text.Normalizer

class NllbTokenizer {
  private var pieces: List<String> = emptyList()
  private var pieceIds: Map<String, Int> = emptyMap()
  private var scores: FloatArray = FloatArray(0)

  /** Reads the SentencePiece model of the pack in [dir]. */
  fun initialize(dir: File) {
    val model = File(dir, MODEL_FILENAME)
    val read = readPieces(model.readBytes())
    require(read.isNotEmpty()) { "No pieces in $model" }
    pieces = read.map { it.text }
    scores = FloatArray(read.size) { read[it].score }
    // Only normal and user-defined pieces can come out of a merge; control pieces such as <s>
    // are never matched in text.
    pieceIds = read.withIndex()
      .filter { it.value.type == TYPE_NORMAL || it.value.type == TYPE_USER_DEFINED }
      .associate { it.value.text to it.index }
  }

  /** [source language token] + the text's pieces + [</s>]. */
  fun encode(text: String, srcLang: String): LongArray {
    val ids = ArrayList<Long>()
    ids.add(getTargetLangTokenId(srcLang))
    for (piece in bpe(normalize(text))) {
      val spId = pieceIds[piece]
      ids.add(if (spId == null) UNK_ID else (spId + FAIRSEQ_OFFSET).toLong())
    }
    ids.add(EOS_ID)
    return ids.toLongArray()
  }

  /** The text of the pieces in [ids]; special and language tokens are dropped. */
  fun decode(ids: LongArray): String {
    val text = StringBuilder()
    for (id in ids) {
      val spId = (id - FAIRSEQ_OFFSET).toInt()
      if (id < FIRST_PIECE_ID || spId >= pieces.size) continue
      text.append(pieces[spId])
    }
    return text.toString().replace(WORD_MARKER, ' ').trim()
  }

  fun release() {
    pieces = emptyList()
    pieceIds = emptyMap()
    scores = FloatArray(0)
  }

  /** The id of a language's token, as source or as target. */
  fun getTargetLangTokenId(code: String): Long {
    val index = LANGUAGE_CODES.indexOf(code)
    require(index >= 0) { "Unknown NLLB language: $code" }
    check(pieces.isNotEmpty()) { "Tokenizer not initialized" }
    return (pieces.size + FAIRSEQ_OFFSET + index).toLong()
  }

  private fun normalize(text: String): String {
    val folded = Normalizer.normalize(text, Normalizer.Form.NFKC).trim().replace(WHITESPACE, " ")
    return WORD_MARKER + folded.replace(' ', WORD_MARKER)
  }

  private fun bpe(text: String): List<String> {
    val symbols = ArrayList<String>()
    var i = 0
    while (i < text.length) {
      val end = text.offsetByCodePoints(i, 1)
      symbols.add(text.substring(i, end))
      i = end
    }
    while (true) {
      var best = -1
      var bestScore = Float.NEGATIVE_INFINITY
      for (k in 0 until symbols.size - 1) {
        val id = pieceIds[symbols[k] + symbols[k + 1]] ?: continue
        if (scores[id] > bestScore) {
          bestScore = scores[id]
          best = k
        }
      }
      if (best < 0) return symbols
      symbols[best] = symbols[best] + symbols.removeAt(best + 1)
    }
  }

  private class Piece(val text: String, val score: Float, val type: Int)

  companion object {
    private const val MODEL_FILENAME = "sentencepiece.bpe.model"
    private const val EOS_ID = 2L
    private const val UNK_ID = 3L
    private const val FIRST_PIECE_ID = 4L
    private const val FAIRSEQ_OFFSET = 1
    private const val WORD_MARKER = '\u2581'
    private val WHITESPACE = Regex("\\s+")
    private const val TYPE_NORMAL = 1
    private const val TYPE_USER_DEFINED = 4

    /** NLLB-200's language codes, in the order their tokens follow the pieces. */
    private val LANGUAGE_CODES = """
      ace_Arab ace_Latn acm_Arab acq_Arab aeb_Arab afr_Latn ajp_Arab aka_Latn amh_Ethi apc_Arab
      arb_Arab ars_Arab ary_Arab arz_Arab asm_Beng ast_Latn awa_Deva ayr_Latn azb_Arab azj_Latn
      bak_Cyrl bam_Latn ban_Latn bel_Cyrl bem_Latn ben_Beng bho_Deva bjn_Arab bjn_Latn bod_Tibt
      bos_Latn bug_Latn bul_Cyrl cat_Latn ceb_Latn ces_Latn cjk_Latn ckb_Arab crh_Latn cym_Latn
      dan_Latn deu_Latn dik_Latn dyu_Latn dzo_Tibt ell_Grek eng_Latn epo_Latn est_Latn eus_Latn
      ewe_Latn fao_Latn pes_Arab fij_Latn fin_Latn fon_Latn fra_Latn fur_Latn fuv_Latn gla_Latn
      gle_Latn glg_Latn grn_Latn guj_Gujr hat_Latn hau_Latn heb_Hebr hin_Deva hne_Deva hrv_Latn
      hun_Latn hye_Armn ibo_Latn ilo_Latn ind_Latn isl_Latn ita_Latn jav_Latn jpn_Jpan kab_Latn
      kac_Latn kam_Latn kan_Knda kas_Arab kas_Deva kat_Geor knc_Arab knc_Latn kaz_Cyrl kbp_Latn
      kea_Latn khm_Khmr kik_Latn kin_Latn kir_Cyrl kmb_Latn kon_Latn kor_Hang kmr_Latn lao_Laoo
      lvs_Latn lij_Latn lim_Latn lin_Latn lit_Latn lmo_Latn ltg_Latn ltz_Latn lua_Latn lug_Latn
      luo_Latn lus_Latn mag_Deva mai_Deva mal_Mlym mar_Deva min_Latn mkd_Cyrl plt_Latn mlt_Latn
      mni_Beng khk_Cyrl mos_Latn mri_Latn zsm_Latn mya_Mymr nld_Latn nno_Latn nob_Latn npi_Deva
      nso_Latn nus_Latn nya_Latn oci_Latn gaz_Latn ory_Orya pag_Latn pan_Guru pap_Latn pol_Latn
      por_Latn prs_Arab pbt_Arab quy_Latn ron_Latn run_Latn rus_Cyrl sag_Latn san_Deva sat_Beng
      scn_Latn shn_Mymr sin_Sinh slk_Latn slv_Latn smo_Latn sna_Latn snd_Arab som_Latn sot_Latn
      spa_Latn als_Latn srd_Latn srp_Cyrl ssw_Latn sun_Latn swe_Latn swh_Latn szl_Latn tam_Taml
      tat_Cyrl tel_Telu tgk_Cyrl tgl_Latn tha_Thai tir_Ethi taq_Latn taq_Tfng tpi_Latn tsn_Latn
      tso_Latn tuk_Latn tum_Latn tur_Latn twi_Latn tzm_Tfng uig_Arab ukr_Cyrl umb_Latn urd_Arab
      uzn_Latn vec_Latn vie_Latn war_Latn wol_Latn xho_Latn ydd_Hebr yor_Latn yue_Hant zho_Hans
      zho_Hant zul_Latn
    """.trim().split(WHITESPACE)

    /** The pieces of a ModelProto (field 1; each a SentencePiece: 1 text, 2 score, 3 type). */
    private fun readPieces(bytes: ByteArray): List<Piece> {
      val out = ArrayList<Piece>()
      val model = ProtoReader(bytes, 0, bytes.size)
      while (model.hasMore()) {
        val (field, wire) = model.tag()
        if (field != 1 || wire != 2) { model.skip(wire); continue }
        val end = model.varint().toInt() + model.pos
        val piece = ProtoReader(bytes, model.pos, end)
        model.pos = end
        var text = ""
        var score = 0f
        var type = TYPE_NORMAL
        while (piece.hasMore()) {
          val (f, w) = piece.tag()
          when {
            f == 1 && w == 2 -> text = piece.string()
            f == 2 && w == 5 -> score = Float.fromBits(piece.fixed32())
            f == 3 && w == 0 -> type = piece.varint().toInt()
            else -> piece.skip(w)
          }
        }
        out.add(Piece(text, score, type))
      }
      return out
    }
  }

  /** Reads protobuf wire format between [pos] and [end]. */
  private class ProtoReader(private val bytes: ByteArray, var pos: Int, private val end: Int) {
    fun hasMore() = pos < end

    fun tag(): Pair<Int, Int> {
      val key = varint().toInt()
      return (key ushr 3) to (key and 7)
    }

    fun varint(): Long {
      var result = 0L
      var shift = 0
      while (true) {
        val b = bytes[pos++].toInt()
        result = result or ((b and 0x7f).toLong() shl shift)
        if (b and 0x80 == 0) return result
        shift += 7
      }
    }

    fun fixed32(): Int {
      var v = 0
      for (k in 0 until 4) v = v or ((bytes[pos++].toInt() and 0xff) shl (8 * k))
      return v
    }

    fun string(): String {
      val len = varint().toInt()
      return String(bytes, pos, len, Charsets.UTF_8).also { pos += len }
    }

    fun skip(wire: Int) {
      when (wire) {
        0 -> varint()
        1 -> pos += 8
        2 -> varint().toInt().let { pos += it }
        5 -> pos += 4
        else -> throw IllegalStateException("Unsupported protobuf wire type $wire")
      }
    }
  }
}
