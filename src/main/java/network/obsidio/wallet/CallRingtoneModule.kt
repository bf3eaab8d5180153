/*
 * Bridges incoming-call audio to React Native. play switches the audio mode, takes transient focus
 * and starts the default ringtone looping on the ring stream; stop and stopRingtone silence it,
 * and prepareInCall swaps to communication mode with voice-call focus. The instance field and the
 * companion's volatile activeRingtone both point at the playing ringtone, so the static helpers
 * can stop it without a module instance. focusAm remembers which AudioManager to release. The
 * companion helpers also report VPN and keyguard state and keep the high-importance incoming-call
 * notification channel set up.
 */
package network.obsidio.wallet

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Native incoming-call ring for Android.
 *
 * Plays the device's default ringtone through RingtoneManager on the ring stream,
 * and manages the incoming-call notification channel and in-call audio mode.
 */
class CallRingtoneModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Ringtone started by this instance; every stop path clears it, so a second play never leaves
     * two tones playing.
     */
    private var ringtone: Ringtone? = null
    /**
     * AudioManager whose focus and mode stopInternal releases; play and prepareInCall set it, and
     * it is cleared only when the mode is restored.
     */
    private var focusAm: AudioManager? = null

    override fun getName(): String = "ObsidioCallRingtone"

    @ReactMethod
    fun ensureCallChannel(promise: Promise) {
        try {
            ensureIncomingCallChannel(reactContext.applicationContext)
            // Resolves with the channel ID so JS can post to it; below API 26 the ID is still
            // returned even though no channel is created.
            promise.resolve(CALL_CHANNEL_ID)
        } catch (e: Exception) {
            promise.reject("channel_err", e)
        }
    }

    @ReactMethod
    fun isVpnActive(promise: Promise) {
        try {
            // Any failure reports false instead of rejecting, so callers always get a boolean.
            promise.resolve(isVpnActiveStatic(reactContext.applicationContext))
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isKeyguardLocked(promise: Promise) {
        try {
            promise.resolve(isKeyguardLockedStatic(reactContext.applicationContext))
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun play(promise: Promise) {
        try {
            // Stops any earlier ring and releases earlier focus first, so repeated play calls
            // restart the ring instead of stacking tones.
            stopInternal()

            val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            focusAm = am
            // Mode and focus failures are swallowed so that playback is still attempted.
            try {
                am?.mode = AudioManager.MODE_RINGTONE
                am?.requestAudioFocus(
                    null,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
            } catch (_: Exception) {
            }

            // Falls back to the stored default when the settings URI is null; if both are null the
            // promise resolves false, with the mode and focus already changed.
            val uri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getActualDefaultRingtoneUri(reactContext, RingtoneManager.TYPE_RINGTONE)
            if (uri == null) {
                promise.resolve(false)
                return
            }

            val r = RingtoneManager.getRingtone(reactContext, uri)
            if (r == null) {
                promise.resolve(false)
                return
            }

            // The attributes mark the sound as a ringtone on STREAM_RING so it follows the ringer
            // volume; streamType is also set for the legacy path.
            r.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .build()
            r.streamType = AudioManager.STREAM_RING
            // Looping is only available from API 28; on older devices the tone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                r.isLooping = true
            }
            r.play()
            ringtone = r
            // Also published to the companion so stopStatic can silence it.
            activeRingtone = r
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("play_err", e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            stopInternal(restoreNotificationMode = true)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("stop_err", e)
        }
    }

    /** Stops only the ringtone, leaving the audio mode and focus as they are. */
    @ReactMethod
    fun stopRingtone(promise: Promise) {
        try {
            try {
                ringtone?.stop()
            } catch (_: Exception) {
            }
            ringtone = null
            stopStatic()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("stop_ringtone_err", e)
        }
    }

    @ReactMethod
    fun prepareInCall(promise: Promise) {
        try {
            try {
                ringtone?.stop()
            } catch (_: Exception) {
            }
            ringtone = null
            activeRingtone = null

            val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            try {
                am?.mode = AudioManager.MODE_IN_COMMUNICATION
                am?.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
            } catch (_: Exception) {
            }
            focusAm = am
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("prepare_err", e)
        }
    }

    /**
     * Stops both the instance ringtone and the static ringtone, then abandons focus on focusAm.
     * When restoreNotificationMode is true it also sets the mode back to normal and forgets
     * focusAm; when false, focusAm is kept so a later call can still release it.
     */
    private fun stopInternal(restoreNotificationMode: Boolean = true) {
        try {
            ringtone?.stop()
        } catch (_: Exception) {
        }
        ringtone = null
        try {
            activeRingtone?.stop()
        } catch (_: Exception) {
        }
        activeRingtone = null
        try {
            // Focus was requested with a null listener, so it is abandoned with null as well.
            focusAm?.abandonAudioFocus(null)
            if (restoreNotificationMode) {
                focusAm?.mode = AudioManager.MODE_NORMAL
            }
        } catch (_: Exception) {
        }
        if (restoreNotificationMode) {
            focusAm = null
        }
    }

    override fun invalidate() {
        // Releases the ringtone and audio state when the React context is torn down.
        stopInternal()
        super.invalidate()
    }

    companion object {
        const val CALL_CHANNEL_ID = "obsidio-calls-v9"

        @Volatile
        private var activeRingtone: Ringtone? = null

        @JvmStatic
        fun stopStatic() {
            try {
                activeRingtone?.stop()
            } catch (_: Exception) {
            }
            activeRingtone = null
        }

        /** Stops any ringing and switches the device into in-call audio mode. */
        @JvmStatic
        fun prepareInCallStatic(context: Context) {
            // Silences ringing before switching to communication mode with full voice-call focus;
            // this path never touches any instance's focusAm.
            stopStatic()
            try {
                val am = context.applicationContext
                    .getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                am?.mode = AudioManager.MODE_IN_COMMUNICATION
                am?.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun isVpnActiveStatic(context: Context): Boolean {
            return try {
                val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as? ConnectivityManager ?: return false
                // Returns true as soon as any network reports the VPN transport; networks whose
                // capabilities are unavailable are skipped.
                for (network in cm.getAllNetworks()) {
                    val caps = cm.getNetworkCapabilities(network) ?: continue
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
                }
                false
            } catch (_: Exception) {
                false
            }
        }

        @JvmStatic
        fun isKeyguardLockedStatic(context: Context): Boolean {
            return try {
                val km = context.applicationContext
                    .getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                    ?: return false
                // True when either the device is locked or the keyguard is showing, so a
                // swipe-only lock also counts.
                km.isDeviceLocked || km.isKeyguardLocked
            } catch (_: Exception) {
                false
            }
        }

        fun ensureIncomingCallChannel(context: Context) {
            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build()

            val existing = nm.getNotificationChannel(CALL_CHANNEL_ID)
            if (existing != null) {
                val usesSystem =
                    existing.sound?.toString()?.contains("ringtone", ignoreCase = true) == true ||
                        (soundUri != null && existing.sound == soundUri)
                val usesRingtoneAttrs =
                    existing.audioAttributes?.usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                if (usesSystem && usesRingtoneAttrs) return
                nm.deleteNotificationChannel(CALL_CHANNEL_ID)
            }

            // Each rebuild deletes the other listed channel IDs, so only one incoming-call channel
            // from this set remains; a failure on one ID does not stop the rest.
            listOf(
                "obsidio-calls",
                "obsidio-calls-v2",
                "obsidio-calls-v3",
                "obsidio-calls-v4",
                "obsidio-calls-v5",
                "obsidio-calls-v6",
                "obsidio-calls-v7",
                "obsidio-calls-v8",
            ).forEach { id ->
                try {
                    nm.deleteNotificationChannel(id)
                } catch (_: Exception) {
                }
            }

            val channel = NotificationChannel(
                CALL_CHANNEL_ID,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Uses the phone's default ringtone"
                enableVibration(true)
                // The pattern starts at once and then alternates vibrate and pause durations in
                // milliseconds: three 500 ms pulses separated by 250 ms gaps, then a 900 ms pause.
                vibrationPattern = longArrayOf(0, 500, 250, 500, 250, 500, 900)
                enableLights(true)
                lightColor = 0xFF00FF9D.toInt()
                setShowBadge(true)
                // Public visibility shows the full notification on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // soundUri may be null, in which case the channel is created without sound.
                setSound(soundUri, audioAttrs)
            }
            nm.createNotificationChannel(channel)
        }
    }
}
