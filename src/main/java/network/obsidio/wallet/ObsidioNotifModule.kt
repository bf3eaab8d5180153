/*
 * Call notification state shared by the push service, the call screen and the call actions. It
 * remembers which calls have ended or been answered or declined, so their screen and banners do
 * not come back, and removes a call's banners and closes its screen.
 */
package network.obsidio.wallet

import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object ObsidioNotifModule {
    private val handledCalls = ConcurrentHashMap.newKeySet<String>()

    fun isCallHandled(callId: String): Boolean = handledCalls.contains(callId.trim())

    fun markCallHandled(callId: String) {
        handledCalls.add(callId.trim())
    }

    /**
     * Cancels this app's notifications for the call, tagged with its id or carrying it in
     * the [IncomingCallService.EXTRA_CALL_ID] extra, and closes its incoming-call screen.
     */
    fun cancelCallBanners(context: Context, callId: String) {
        val id = callId.trim()
        try {
            val app = context.applicationContext
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (sbn in nm.activeNotifications) {
                if (sbn.packageName != app.packageName) continue
                if (sbn.tag == id || sbn.notification.extras.getString(IncomingCallService.EXTRA_CALL_ID) == id) {
                    nm.cancel(sbn.tag, sbn.id)
                }
            }
        } catch (_: Exception) {}
        IncomingCallActivity.finishIfShowing(id)
    }
}
