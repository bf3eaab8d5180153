#!/usr/bin/python3
"""Makes the small NLLB test pack in resources/nllb (run once; the files are committed).

Needs Debian's sentencepiece (spm_train) and python3-onnx. The pack:
- sentencepiece.bpe.model: a SentencePiece BPE model trained on the lines below;
- three tiny ONNX models under the names NllbOrtEngine loads, which together copy the source:
  the encoder gives one-hot rows of the input ids; the decoder's first pass gives them back as the
  encoder cache and starts the decoder cache with one row; decoder_with_past answers, as logits, the
  encoder row at the position equal to the decoder cache's length and appends one row to the cache.
  The engine's greedy loop so emits the source pieces one by one until </s>.
"""
import os, subprocess, tempfile
import onnx
from onnx import TensorProto, helper as h

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources", "nllb")
LINES = [
    "Hello world, how are you today?",
    "The call is ringing on the phone.",
    "Translate this sentence into another language.",
    "We answer the call and talk for a while.",
    "Good morning, good evening and good night.",
]
LANGUAGES = 202  # NLLB-200's language tokens follow the pieces

tmp = tempfile.mkdtemp()
with open(os.path.join(tmp, "text.txt"), "w") as f:
    f.write("\n".join(LINES) + "\n")
subprocess.run(["spm_train", "--input", os.path.join(tmp, "text.txt"), "--model_prefix", os.path.join(tmp, "sp"),
                "--model_type", "bpe", "--vocab_size", "120", "--character_coverage", "1.0",
                "--normalization_rule_name", "identity"], check=True)
os.replace(os.path.join(tmp, "sp.model"), os.path.join(OUT, "sentencepiece.bpe.model"))
pieces = sum(1 for _ in open(os.path.join(tmp, "sp.vocab"), encoding="utf-8"))
V = pieces + 1 + LANGUAGES  # every id the tokenizer can give

F, I = TensorProto.FLOAT, TensorProto.INT64
depth = h.make_tensor("depth", I, [], [V])
on_off = h.make_tensor("on_off", F, [2], [0.0, 1.0])
axis1 = h.make_tensor("axis1", I, [1], [1])
axis2 = h.make_tensor("axis2", I, [1], [2])
two = h.make_tensor("two", I, [], [2])


def save(name, nodes, inputs, outputs, inits):
    graph = h.make_graph(nodes, name, inputs, outputs, inits)
    model = h.make_model(graph, opset_imports=[h.make_opsetid("", 13)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(OUT, name + "_model_quantized.onnx"))


def kv(prefix, part, seq):
    return [h.make_tensor_value_info(f"{prefix}.0.{part}.{t}", F, [1, 1, seq, V]) for t in ("key", "value")]


# encoder: last_hidden_state[1, S, V] = one_hot(input_ids) * attention_mask
save("encoder", [
    h.make_node("OneHot", ["input_ids", "depth", "on_off"], ["hot"], axis=-1),
    h.make_node("Cast", ["attention_mask"], ["maskf"], to=F),
    h.make_node("Unsqueeze", ["maskf", "axis2"], ["mask3"]),
    h.make_node("Mul", ["hot", "mask3"], ["last_hidden_state"]),
], [h.make_tensor_value_info("input_ids", I, [1, "S"]), h.make_tensor_value_info("attention_mask", I, [1, "S"])],
    [h.make_tensor_value_info("last_hidden_state", F, [1, "S", V])], [depth, on_off, axis2])

# decoder: encoder cache = encoder rows; decoder cache = one row for the input token
save("decoder", [
    h.make_node("OneHot", ["input_ids", "depth", "on_off"], ["hot"], axis=-1),
    h.make_node("Identity", ["hot"], ["logits"]),
    h.make_node("Unsqueeze", ["hot", "axis1"], ["row"]),
    h.make_node("Identity", ["row"], ["present.0.decoder.key"]),
    h.make_node("Identity", ["row"], ["present.0.decoder.value"]),
    h.make_node("Unsqueeze", ["encoder_hidden_states", "axis1"], ["enc"]),
    h.make_node("Identity", ["enc"], ["present.0.encoder.key"]),
    h.make_node("Identity", ["enc"], ["present.0.encoder.value"]),
], [h.make_tensor_value_info("input_ids", I, [1, 1]),
    h.make_tensor_value_info("encoder_hidden_states", F, [1, "S", V]),
    h.make_tensor_value_info("encoder_attention_mask", I, [1, "S"])],
    [h.make_tensor_value_info("logits", F, [1, 1, V])] + kv("present", "decoder", 1) + kv("present", "encoder", "S"),
    [depth, on_off, axis1])

# decoder_with_past: logits = encoder row at the decoder cache's length; the cache grows by one row
save("decoder_with_past", [
    h.make_node("Shape", ["past_key_values.0.decoder.key"], ["shape"]),
    h.make_node("Gather", ["shape", "two"], ["length"], axis=0),
    h.make_node("Gather", ["past_key_values.0.encoder.key", "length"], ["logits"], axis=2),
    h.make_node("OneHot", ["input_ids", "depth", "on_off"], ["hot"], axis=-1),
    h.make_node("Unsqueeze", ["hot", "axis1"], ["row"]),
    h.make_node("Concat", ["past_key_values.0.decoder.key", "row"], ["present.0.decoder.key"], axis=2),
    h.make_node("Concat", ["past_key_values.0.decoder.value", "row"], ["present.0.decoder.value"], axis=2),
], [h.make_tensor_value_info("input_ids", I, [1, 1])] + kv("past_key_values", "decoder", "P")
    + kv("past_key_values", "encoder", "S"),
    [h.make_tensor_value_info("logits", F, [1, 1, V])] + kv("present", "decoder", "P1"),
    [depth, on_off, axis1, two])
print("pieces", pieces, "depth", V)
