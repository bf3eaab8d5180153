/*
 * Keeps microphone capture alive during a call by running as a typed foreground service. Callers
 * use the companion's start, which posts the ongoing notification and launches the service, and
 * stop, which stops it and clears matching notifications. onStartCommand first promotes to the
 * foreground. It then takes a partial wake lock, registers a screen receiver that re-runs
 * CallRingtoneModule.prepareInCallStatic, and re-posts the notification under NOTIF_ID. onDestroy
 * and stopSelfSafe undo those pieces and clear the shared running flag, which isRunning exposes.
 */
package network.obsidio.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * `microphone` foreground service for an in-progress call. It promotes itself
 * with an explicit `microphone` FGS type so capture stays allowed after the screen
 * turns off / the app is backgrounded, holds a partial wake lock for the session
 * and removes the foreground notification when the call ends.
 */
class ActiveCallService : Service() {
    /**
     * Created non-reference-counted in acquireWakeLock, so one release drops it no matter how many
     * start commands arrived.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Makes ensurePromoted skip startForeground on repeat start commands. Teardown resets it, so a
     * start command reaching this instance afterwards promotes again.
     */
    private var promoted = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing or blank extras fall back to defaults, so a null intent still produces a
        // notification with text.
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Call in progress" }
        val body = intent?.getStringExtra(EXTRA_BODY).orEmpty().ifBlank { "Obsidio call" }

        // Promote to a microphone FGS immediately, before anything else — Android
        // requires startForeground ASAP after a foreground-service start.
        ensurePromoted(title, body)

        // Stopping happens only after promotion, so a stop request or null intent still meets the
        // startForeground obligation before the service ends.
        if (intent == null || intent.action == ACTION_STOP) {
            stopSelfSafe()
            return START_NOT_STICKY
        }
        // Any exception escaping setup tears the service down instead of leaving it foregrounded
        // without its lock and receiver.
        try {
            acquireWakeLock()
            registerScreenOff()
            // Re-assert the in-call audio stack from the service as well.
            try { CallRingtoneModule.prepareInCallStatic(applicationContext) } catch (_: Exception) {}
            // Re-post the call notification under the same id.
            try {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIF_ID, buildNotification(this, title, body))
            } catch (_: Exception) {}
            // Set only once setup has run. start has already set it when the launch was requested.
            running = true
        } catch (e: Exception) {
            Log.e(TAG, "active call setup failed", e)
            stopSelfSafe()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Repeats stopSelfSafe's cleanup. Each step tolerates state that is already cleared:
     * unregisterScreenOff returns on a null receiver and releaseWakeLock checks isHeld, so running
     * both is harmless.
     */
    override fun onDestroy() {
        unregisterScreenOff()
        releaseWakeLock()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}
        promoted = false
        running = false
        super.onDestroy()
    }

    private fun stopSelfSafe() {
        unregisterScreenOff()
        releaseWakeLock()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}
        promoted = false
        running = false
        stopSelf()
    }

    /** Immediate microphone FGS promotion. */
    private fun ensurePromoted(title: String, body: String) {
        if (promoted) return
        try {
            ensureChannel(this)
            val notif = buildNotification(this, title, body)
            // The three-argument form that declares the microphone type exists from API 29. Older
            // releases use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIF_ID, notif)
            }
            promoted = true
        } catch (e: Exception) {
            Log.e(TAG, "startForeground (mic) failed", e)
            // Fallback without the explicit type.
            try {
                // Untyped retry. If it also fails, promoted stays false and the next
                // onStartCommand tries again.
                startForeground(NOTIF_ID, buildNotification(this, title, body))
                promoted = true
            } catch (e2: Exception) {
                Log.e(TAG, "startForeground fallback failed", e2)
            }
        }
    }

    private fun acquireWakeLock() {
        val existing = wakeLock
        // A lock that is still held is reused, so repeated start commands do not stack new locks.
        if (existing != null && existing.isHeld) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obsidio:active_call").apply {
                setReferenceCounted(false)
                // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours, after which the
                // system drops the lock even if the service is never stopped.
                acquire(4 * 60 * 60 * 1000L)
            }
        } catch (e: Exception) { Log.w(TAG, "wakeLock", e) }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        // Cleared even when release throws, so the next acquireWakeLock builds a fresh lock.
        wakeLock = null
    }

    private fun registerScreenOff() {
        // Registers at most once per instance. A non-null field means a receiver is already live.
        if (screenReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    // Screen-off and unlock are the moments the receiver re-applies the in-call
                    // audio setup. Failures there are swallowed so the receiver never crashes.
                    Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT -> {
                        try { CallRingtoneModule.prepareInCallStatic(applicationContext) } catch (_: Exception) {}
                    }
                }
            }
        }
        screenReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        try {
            // From API 33 a runtime receiver must declare its export flag. Not exported still
            // receives these system broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            Log.w(TAG, "registerScreenOff", e)
            // Reset on failure so unregisterScreenOff won't unregister a receiver that never
            // registered, and a later call can retry.
            screenReceiver = null
        }
    }

    private fun unregisterScreenOff() {
        val r = screenReceiver ?: return
        // Cleared before unregistering, so a second call returns immediately even if
        // unregisterReceiver throws.
        screenReceiver = null
        try { unregisterReceiver(r) } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "ObsidioActiveCall"
        const val CHANNEL_ID = "obsidio-call-active-fgs"
        const val NOTIF_ID = 71042
        const val ACTION_STOP = "network.obsidio.wallet.STOP_ACTIVE_CALL"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_VIDEO = "video"

        /**
         * Volatile because start and stop write it on caller threads while service callbacks write
         * it on the main thread.
         */
        @Volatile private var running = false

        fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Created once. An existing channel returns early, and Android keeps a channel's sound
            // and importance once it exists.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            NotificationChannel(
                CHANNEL_ID,
                "Active call",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps microphone available while the screen is off"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }.also { nm.createNotificationChannel(it) }
        }

        fun buildNotification(context: Context, title: String, body: String): Notification {
            ensureChannel(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of
                // stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 0 with UPDATE_CURRENT means every call notification shares one
            // PendingIntent, updated in place.
            val pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Low priority and onlyAlertOnce keep re-posts under the same id silent, while
            // CATEGORY_CALL and ongoing mark it as a call that cannot be swiped away.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title.ifBlank { "Call in progress" })
                .setContentText(body.ifBlank { "Obsidio call" })
                .setSmallIcon(R.drawable.notification_icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pending)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build()
        }

        /**
         * Post the call notification and start the service in the foreground.
         */
        fun start(context: Context, title: String, body: String, video: Boolean) {
            // The application context keeps the service launch and notification independent of the
            // caller's lifetime.
            val app = context.applicationContext
            ensureChannel(app)
            try {
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Posted before the service starts so it is visible at once. The service later
                // re-posts under the same id rather than adding a second one.
                nm.notify(NOTIF_ID, buildNotification(app, title, body))
            } catch (_: Exception) {}
            val intent = Intent(app, ActiveCallService::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_VIDEO, false)
            }
            try {
                // On API 26+ this obliges the service to call startForeground promptly, which is
                // why onStartCommand promotes before anything else.
                ContextCompat.startForegroundService(app, intent)
                running = true
            } catch (e: Exception) {
                Log.e(TAG, "start failed", e)
                running = false
                // On a failed start, the notification posted above is cancelled so no ongoing
                // notification is left without a service.
                try {
                    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(NOTIF_ID)
                } catch (_: Exception) {}
            }
        }

        fun stop(context: Context) {
            val app = context.applicationContext
            // Cleared before stopService so isRunning reports false immediately, without waiting
            // for onDestroy.
            running = false
            try {
                app.stopService(Intent(app, ActiveCallService::class.java))
            } catch (e: Exception) { Log.w(TAG, "stopService", e) }
            // Remove the call notifications even if the service stop lags.
            try {
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIF_ID)
                // Sweeps this app's notifications on either call channel or with NOTIF_ID. It
                // cancels by tag and id, because cancel(id) matches only untagged ones.
                for (sbn in nm.activeNotifications) {
                    if (sbn.packageName != app.packageName) continue
                    val channel = sbn.notification.channelId.orEmpty()
                    if (
                        channel == CHANNEL_ID ||
                        channel == "obsidio-call-active" ||
                        sbn.id == NOTIF_ID
                    ) {
                        nm.cancel(sbn.tag, sbn.id)
                    }
                }
            } catch (_: Exception) {}
        }

        fun isRunning(): Boolean = running
    }
}
