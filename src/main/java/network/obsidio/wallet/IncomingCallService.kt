/*
 * Rings for an incoming call while the app may be in the background or the screen locked. start
 * launches it as a foreground service (the caller has made sure of the incoming-call channel);
 * onStartCommand promotes it at once with a ringing notification on that channel, whose
 * full-screen intent opens IncomingCallActivity and whose Answer and Decline actions reach
 * CallActionReceiver. stop ends it, and with it the notification.
 */
package network.obsidio.wallet

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Each start command builds the ringing notification only from that command's intent extras, and
 * the service keeps no fields, so everything the notification needs must travel in the intent that
 * start sends.
 */
class IncomingCallService : Service() {

    /**
     * A null intent yields empty strings rather than an exception, so the service still promotes
     * itself. A second start replaces the first call's notification, because both use the same
     * NOTIF_ID.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callId = intent?.getStringExtra(EXTRA_CALL_ID).orEmpty()
        val notification = buildNotification(
            this,
            callId,
            intent?.getStringExtra(IncomingCallActivity.EXTRA_TITLE).orEmpty(),
            intent?.getStringExtra(EXTRA_BODY).orEmpty(),
            intent?.getStringExtra(EXTRA_PEER).orEmpty(),
            intent?.getStringExtra(EXTRA_KIND).orEmpty(),
        )
        // Promoted before anything else, as a foreground-service start requires.
        try {
            // From Android Q the three-argument form names the phone-call foreground type. Older
            // versions take no type argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(NOTIF_ID, notification)
            }
        } catch (e: Exception) {
            // If promotion is refused, the service stops itself and does not go on running without
            // its notification.
            Log.e(TAG, "startForeground failed", e)
            stopSelf()
        }
        // If the process is killed, the system does not recreate the service, so a past call does
        // not start ringing again with a null intent.
        return START_NOT_STICKY
    }

    /**
     * The service is only started and stopped, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "ObsidioIncomingCall"
        /**
         * This is the single id passed to startForeground, so a later start replaces the ringing
         * notification instead of adding another.
         */
        const val NOTIF_ID = 71041
        /**
         * These extra keys are shared by the screen, action and MainActivity intents, and by the
         * notification extras that cancelCallBanners matches on.
         */
        const val EXTRA_CALL_ID = "obsidio_call_id"
        const val EXTRA_PEER = "obsidio_call_peer"
        const val EXTRA_KIND = "obsidio_call_kind"
        const val EXTRA_BODY = "obsidio_call_body"

        /**
         * The application context keeps the intent from holding a short-lived context such as a
         * receiver's. A foreground-service start obliges onStartCommand to call startForeground
         * promptly.
         */
        fun start(context: Context, callId: String, title: String, body: String, peer: String, kind: String) {
            val app = context.applicationContext
            val intent = Intent(app, IncomingCallService::class.java).apply {
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(IncomingCallActivity.EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_PEER, peer)
                putExtra(EXTRA_KIND, kind)
            }
            ContextCompat.startForegroundService(app, intent)
        }

        /**
         * stopService with an explicit intent ends the service however many starts it had. Its
         * foreground notification is removed with it, and so is the insistent ring.
         */
        fun stop(context: Context) {
            val app = context.applicationContext
            app.stopService(Intent(app, IncomingCallService::class.java))
        }

        private fun buildNotification(
            context: Context,
            callId: String,
            title: String,
            body: String,
            peer: String,
            kind: String,
        ): Notification {
            // Each call gets its own request codes, so the extras of an earlier call are not reused.
            val requestCode = callId.hashCode()
            // NEW_TASK is needed because a notification launches the activity from outside any
            // task. SINGLE_TOP hands a new call to a screen already on top through onNewIntent.
            val screen = Intent(context, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_PEER, peer)
                putExtra(EXTRA_KIND, kind)
                putExtra(IncomingCallActivity.EXTRA_TITLE, title)
            }
            // One PendingIntent serves as both the tap action and the full-screen intent. Two
            // calls with the same id share a request code, and FLAG_UPDATE_CURRENT then replaces
            // the stored extras.
            val fullScreen = PendingIntent.getActivity(
                context, requestCode, screen,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The call is marked ongoing, so the user cannot swipe it away.
            // FOREGROUND_SERVICE_IMMEDIATE shows it without the delay the system may add to
            // foreground-service notifications. Decline is added before Answer, and the tests
            // expect that order.
            return NotificationCompat.Builder(context, CallRingtoneModule.CALL_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.notification_icon)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)
                .addAction(0, "Decline", actionIntent(context, CallActionReceiver.ACTION_DECLINE, requestCode, callId, peer, kind))
                .addAction(0, "Answer", actionIntent(context, CallActionReceiver.ACTION_ANSWER, requestCode, callId, peer, kind))
                .addExtras(Bundle().apply { putString(EXTRA_CALL_ID, callId) })
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build()
                // Insistent: the channel's ringtone repeats until the notification goes.
                .apply { this.flags = this.flags or Notification.FLAG_INSISTENT }
        }

        /**
         * Decline and Answer share a request code but differ in action. Intent matching compares
         * actions, so the two PendingIntents stay distinct and neither overwrites the other.
         */
        private fun actionIntent(
            context: Context,
            action: String,
            requestCode: Int,
            callId: String,
            peer: String,
            kind: String,
        ): PendingIntent {
            val intent = Intent(context, CallActionReceiver::class.java).apply {
                this.action = action
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_PEER, peer)
                putExtra(EXTRA_KIND, kind)
            }
            // When sent, the broadcast reaches CallActionReceiver.onReceive, which turns the
            // action into "answer" or "decline" and passes on the three extras.
            return PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
