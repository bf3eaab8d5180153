/*
 * Carries out Answer and Decline, from the incoming-call screen and from the ringing
 * notification's buttons. Both mark the call handled, stop the ringing service and remove the
 * call's banners and screen; Answer also opens MainActivity with the call's extras so the app
 * joins the call.
 */
package network.obsidio.wallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = when (intent.action) {
            ACTION_ANSWER -> "answer"
            ACTION_DECLINE -> "decline"
            else -> return
        }
        handleAction(
            context,
            action,
            intent.getStringExtra(IncomingCallService.EXTRA_CALL_ID).orEmpty(),
            intent.getStringExtra(IncomingCallService.EXTRA_PEER).orEmpty(),
            intent.getStringExtra(IncomingCallService.EXTRA_KIND).orEmpty(),
        )
    }

    companion object {
        const val ACTION_ANSWER = "network.obsidio.wallet.CALL_ANSWER"
        const val ACTION_DECLINE = "network.obsidio.wallet.CALL_DECLINE"
        const val EXTRA_ACTION = "obsidio_call_action"

        fun handleAction(context: Context, action: String, callId: String, peerHash: String, kind: String) {
            val id = callId.trim()
            if (id.isNotEmpty()) ObsidioNotifModule.markCallHandled(id)
            IncomingCallService.stop(context)
            ObsidioNotifModule.cancelCallBanners(context, id)
            if (action != "answer") return
            val open = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_ACTION, action)
                putExtra(IncomingCallService.EXTRA_CALL_ID, id)
                putExtra(IncomingCallService.EXTRA_PEER, peerHash)
                putExtra(IncomingCallService.EXTRA_KIND, kind)
            }
            context.startActivity(open)
        }
    }
}
