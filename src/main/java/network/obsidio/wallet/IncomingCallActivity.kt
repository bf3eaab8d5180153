/*
 * Shows an incoming call over the lock screen using the intent extras, and hands Accept and
 * Decline to CallActionReceiver. The screen closes itself after a tap, a timeout or a request from
 * other code. The companion keeps, under a lock, a weak reference to the one screen currently
 * showing and its call ID. onCreate and onNewIntent register the screen and restart the 75-second
 * timeout, onDestroy unregisters it, and finishIfShowing lets other code close it for a given call
 * from any thread.
 */
package network.obsidio.wallet

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * Native full-screen incoming-call UI, shown over the lock screen.
 *
 * Accept / Decline are handled natively via [CallActionReceiver] — this screen
 * finishes after tapping either button.
 */
class IncomingCallActivity : AppCompatActivity() {

    /**
     * Main-thread handler that runs the auto-close timeout and the short delay after answering;
     * onDestroy removes the timeout callback.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable {
        if (!isFinishing) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A call that ObsidioNotifModule reports as handled must not pop up again, so the screen
        // closes before anything is drawn.
        val cancelCallId = intent.getStringExtra("obsidio_call_id")?.trim().orEmpty()
        if (cancelCallId.isNotEmpty() && ObsidioNotifModule.isCallHandled(cancelCallId)) {
            finish()
            return
        }

        // From API 27 the activity methods show the screen over the lock screen and wake the
        // display; older versions need the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Keep-screen-on is added on every version, so the display stays lit while the call rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {
            val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // Only a non-secure keyguard is dismissed; with a secure lock the screen stays shown
            // over the lock screen and the keyguard remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                km != null &&
                !km.isKeyguardSecure &&
                km.isKeyguardLocked
            ) {
                km.requestDismissKeyguard(this, null)
            }
        } catch (_: Exception) {
        }

        setContentView(R.layout.activity_incoming_call)

        // Missing extras become empty strings. The kind defaults to audio, and the title falls
        // back to the peer hash and then to a fixed label.
        val callId = intent.getStringExtra("obsidio_call_id") ?: ""
        val peerHash = intent.getStringExtra("obsidio_call_peer") ?: ""
        val kind = intent.getStringExtra("obsidio_call_kind").orEmpty()
            .ifBlank { "audio" }
        val displayName = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            .ifBlank { peerHash.ifBlank { "Incoming call" } }

        findViewById<TextView>(R.id.incoming_peer).text = shortPeer(displayName.takeIf { it.isNotBlank() } ?: peerHash)
        findViewById<TextView>(R.id.incoming_kind).text =
            if (kind.equals("video", ignoreCase = true)) "Video call" else "Audio call"

        findViewById<Button>(R.id.btn_decline).setOnClickListener {
            CallActionReceiver.handleAction(this, "decline", callId, peerHash, kind)
            finish()
        }
        findViewById<Button>(R.id.btn_answer).setOnClickListener {
            CallActionReceiver.handleAction(this, "answer", callId, peerHash, kind)
            // Finish shortly after answering.
            timeoutHandler.postDelayed({ if (!isFinishing) finish() }, 250)
        }

        // A blank call ID closes the screen before it is registered as current or given a timeout.
        if (callId.isBlank()) {
            finish()
            return
        }

        // Only one incoming-call screen is kept: an earlier one that is still open is finished,
        // and this one becomes the target of finishIfShowing.
        synchronized(lock) {
            current?.get()?.let { prev ->
                if (prev !== this && !prev.isFinishing) prev.finish()
            }
            current = WeakReference(this)
            currentCallId = callId.trim()
        }

        timeoutHandler.removeCallbacks(timeoutRunnable)
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the old one so that getIntent returns it.
        setIntent(intent)
        val newCallId = intent.getStringExtra("obsidio_call_id")?.trim().orEmpty()
        if (newCallId.isNotEmpty() && ObsidioNotifModule.isCallHandled(newCallId)) {
            finish()
            return
        }
        // A non-empty call ID re-registers this screen and restarts the timeout from zero.
        if (newCallId.isNotEmpty()) {
            synchronized(lock) {
                current = WeakReference(this)
                currentCallId = newCallId
            }
            timeoutHandler.removeCallbacks(timeoutRunnable)
            timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
        }
    }

    /**
     * Values of up to 22 characters are shown whole. A 30-character value becomes its first 10
     * characters, an ellipsis and its last 8, which is 19 characters in all.
     */
    private fun shortPeer(raw: String): String {
        val t = raw.trim()
        if (t.length <= 22) return t
        return "${t.take(10)}…${t.takeLast(8)}"
    }

    override fun onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        // Clears the registration only if it still points here, so a newer screen's entry survives
        // when this one is destroyed.
        synchronized(lock) {
            if (current?.get() === this) {
                current = null
                currentCallId = ""
            }
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TITLE = "obsidio_call_title"
        /**
         * The screen closes itself 75 seconds after the latest call ID was registered.
         */
        private const val TIMEOUT_MS = 75_000L

        /**
         * Weak so that the companion does not keep a finished activity alive.
         */
        @Volatile
        private var current: WeakReference<IncomingCallActivity>? = null
        private val lock = Any()

        @Volatile
        private var currentCallId = ""

        /**
         * Closes the registered screen when callId matches it; an empty requested ID or an empty
         * stored ID closes it regardless. For example, with "a1" stored, a request for "b2"
         * returns and leaves the screen open.
         */
        fun finishIfShowing(callId: String) {
            val id = callId.trim()
            val activity = synchronized(lock) {
                val ref = current ?: return
                val a = ref.get() ?: return
                if (id.isNotEmpty() && currentCallId.isNotEmpty() && id != currentCallId) return
                a
            }
            // finish is kept on the main thread, so calls from other threads are posted to the
            // main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (!activity.isFinishing) activity.finish()
            } else {
                Handler(Looper.getMainLooper()).post {
                    if (!activity.isFinishing) activity.finish()
                }
            }
        }
    }
}
