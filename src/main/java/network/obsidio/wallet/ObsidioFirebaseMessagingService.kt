/*
 * Handles push messages that start or end a call natively, and passes every other message, plus
 * call messages it cannot handle, to the Expo notification service. End messages mark the call
 * handled, stop the ringing service and remove its banners. Start messages replace any existing
 * banners for the call and start the ringing service, taking title, body, peer and kind from the
 * payload with fallbacks.
 */
package network.obsidio.wallet

import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.util.Locale

/**
 * Extends Expo's Firebase service to handle incoming-call and call-end messages natively.
 */
class ObsidioFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val kindRaw = data["kind"]?.trim()?.lowercase(Locale.ROOT) ?: ""
    // The end flag is read from ended or, failing that, state; e.g. kind call with state missed
    // counts as a call end.
    val endedRaw = (data["ended"] ?: data["state"] ?: "").trim().lowercase(Locale.ROOT)
    val endedTrue =
      endedRaw == "1" ||
        endedRaw == "true" ||
        endedRaw == "ended" ||
        endedRaw == "missed" ||
        endedRaw == "rejected"
    val isCallEnd =
      kindRaw == "call_end" ||
        kindRaw == "call_missed" ||
        (kindRaw == "call" && endedTrue)
    if (isCallEnd) {
      try {
        val callId = (data["call_id"] ?: data["callId"] ?: "").trim()
        // Record terminal state first.
        if (callId.isNotEmpty()) ObsidioNotifModule.markCallHandled(callId)

        // Always stop the native ring service.
        IncomingCallService.stop(applicationContext)
        if (callId.isNotEmpty()) {
          ObsidioNotifModule.cancelCallBanners(applicationContext, callId)
        } else {
          // Without a call id no banner can be targeted, so only finishIfShowing is called, with
          // an empty id.
          IncomingCallActivity.finishIfShowing("")
        }
      } catch (_: Exception) {
        // Best effort.
      }
      return
    } else if (kindRaw == "call") {
      try {
        val callId = (data["call_id"] ?: data["callId"] ?: "").trim()
        if (callId.isNotEmpty()) {
          CallRingtoneModule.ensureIncomingCallChannel(applicationContext)
          val n = remoteMessage.notification
          val title =
            (data["title"] ?: n?.title ?: "Incoming call")
              .trim()
              .ifBlank { "Incoming call" }
          val rawBody = (data["message"] ?: n?.body ?: data["body"] ?: "Obsidio call")
            .trim()
          // A body that looks like JSON is replaced by the default text rather than shown raw.
          val body =
            if (rawBody.startsWith("{")) "Obsidio call" else rawBody
          val peer = (data["peer"] ?: data["sender"] ?: "").trim()
          val kind = (data["call_kind"] ?: data["callKind"] ?: "audio").trim()
          ObsidioNotifModule.cancelCallBanners(applicationContext, callId)
          IncomingCallService.start(
            applicationContext,
            callId,
            title,
            body.ifBlank { "Obsidio call" },
            peer,
            kind,
          )
          // Returning here skips Expo's handling; a call message without an id, or one whose
          // handling throws, reaches super instead.
          return
        }
      } catch (_: Exception) {
        // Fall through to Expo delivery handling.
      }
    }
    super.onMessageReceived(remoteMessage)
  }
}
