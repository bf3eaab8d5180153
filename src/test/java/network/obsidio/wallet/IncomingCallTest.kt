/*
 * Drives the incoming-call flow under Robolectric, from data pushes fed to
 * ObsidioFirebaseMessagingService through the ringing service, the call screen and the
 * notification actions. Robolectric records started and stopped services and activities without
 * running them. The test reads them off the shadow application and runs the ring service itself
 * from the recorded intent. The checks cover the ringing notification and its intents, call-end
 * handling, payload key fallbacks, peer shortening on the screen, and the rule of one screen at a
 * time with its timeout.
 */
package network.obsidio.wallet

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Each push uses a freshly created service, and the pairs become the RemoteMessage's data
   * bundle.
   */
  private fun push(vararg data: Pair<String, String>) {
    val service = Robolectric.buildService(ObsidioFirebaseMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
  }

  /** Runs the ring service the push asked for, as Android would, and gives its notification. */
  private fun ringingNotification(): Notification {
    // nextStartedService consumes the recorded start, so each call of this helper reads the next
    // service start once.
    val started = shadowOf(app).nextStartedService
    assertEquals(IncomingCallService::class.java.name, started.component!!.className)
    val ring = Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1).get()
    return shadowOf(ring).lastForegroundNotification
  }

  /**
   * Matches a call's notifications the same two ways cancelCallBanners does: by tag or by the
   * call-id extra.
   */
  private fun callNotifications(callId: String) =
    nm.activeNotifications.filter { it.tag == callId || it.notification.extras.getString("obsidio_call_id") == callId }

  /**
   * Opens the call screen with the call's extras and takes it through create, start and resume.
   */
  private fun screen(callId: String, peer: String = "peer", kind: String = "audio") =
    Robolectric.buildActivity(
      IncomingCallActivity::class.java,
      Intent(app, IncomingCallActivity::class.java)
        .putExtra("obsidio_call_id", callId).putExtra("obsidio_call_peer", peer).putExtra("obsidio_call_kind", kind),
    ).setup()

  @Test
  fun callPushRingsInTheForegroundWithTheCallScreenAndActions() {
    // A notification already tagged with the call id is expected to be gone once the push for that
    // call arrives.
    nm.notify("c1", 5, Notification.Builder(app, "old").setSmallIcon(R.drawable.notification_icon).build())
    push("kind" to "call", "call_id" to "c1", "title" to "Alice", "message" to "Incoming video call",
      "peer" to "p1", "call_kind" to "video")

    // The high-importance call channel already exists when the push has been handled, before the
    // ring service runs.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("obsidio-calls-v9").importance)
    assertTrue(nm.activeNotifications.none { it.tag == "c1" })
    val notification = ringingNotification()
    assertEquals("obsidio-calls-v9", notification.channelId)
    assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Incoming video call", notification.extras.getString(Notification.EXTRA_TEXT))
    val screen = shadowOf(notification.fullScreenIntent).savedIntent
    assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
    assertEquals("c1", screen.getStringExtra("obsidio_call_id"))
    assertEquals("p1", screen.getStringExtra("obsidio_call_peer"))
    assertEquals("video", screen.getStringExtra("obsidio_call_kind"))
    assertEquals("Alice", screen.getStringExtra(IncomingCallActivity.EXTRA_TITLE))
    // The actions are expected in the order buildNotification adds them, and each is expected to
    // target CallActionReceiver.
    assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title.toString() })
    notification.actions.forEach {
      assertEquals(CallActionReceiver::class.java.name, shadowOf(it.actionIntent).savedIntent.component!!.className)
    }
  }

  @Test
  fun callEndPushStopsTheRingRemovesBannersAndClosesTheScreen() {
    push("kind" to "call", "call_id" to "c2", "title" to "Bob")
    ringingNotification()
    val activity = screen("c2").get()
    assertEquals(1, callNotifications("c2").size)

    // A call_end push for the call is expected to mark it handled, stop the ring service, remove
    // its banners and close its screen.
    push("kind" to "call_end", "call_id" to "c2")
    assertTrue(ObsidioNotifModule.isCallHandled("c2"))
    assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertTrue(callNotifications("c2").isEmpty())
    assertTrue(activity.isFinishing)

    // Without an id only the screen closes.
    val other = screen("c2b").get()
    push("kind" to "call_missed")
    assertTrue(other.isFinishing)
    assertFalse(ObsidioNotifModule.isCallHandled("c2b"))
  }

  @Test
  fun otherPushesGoToExpo() {
    // A push that is not about a call is expected to show as an ordinary notification and start no
    // service.
    push("kind" to "chat", "title" to "Carol", "message" to "See you at 5")
    val shown = shadowOf(nm).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Carol" }
    assertEquals("See you at 5", shown.extras.getString(Notification.EXTRA_TEXT))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun callScreenShowsTheCallAndAnswers() {
    val controller = screen("c4", peer = "0123456789abcdefghijklmnopqrstuv", kind = "video")
    val activity = controller.get()
    // The 32-character peer is expected to show as its first 10 characters, an ellipsis and its
    // last 8: "0123456789" + "…" + "opqrstuv".
    assertEquals("0123456789…opqrstuv", activity.findViewById<TextView>(R.id.incoming_peer).text.toString())
    assertEquals("Video call", activity.findViewById<TextView>(R.id.incoming_kind).text.toString())

    // The expected results match CallActionReceiver.handleAction with "answer": the call is marked
    // handled, the ring service is stopped, MainActivity is started with the untrimmed peer and
    // the kind, and the screen closes.
    activity.findViewById<Button>(R.id.btn_answer).performClick()
    assertTrue(ObsidioNotifModule.isCallHandled("c4"))
    assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    val joined = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, joined.component!!.className)
    assertEquals("c4", joined.getStringExtra("obsidio_call_id"))
    assertEquals("0123456789abcdefghijklmnopqrstuv", joined.getStringExtra("obsidio_call_peer"))
    assertEquals("video", joined.getStringExtra("obsidio_call_kind"))
    assertTrue(activity.isFinishing)

    // A blank or already handled call closes the screen at once.
    assertTrue(screen("  ").get().isFinishing)
    assertTrue(screen("c4").get().isFinishing)
  }

  @Test
  fun declineFromTheNotificationEndsTheRinging() {
    push("kind" to "call", "call_id" to "c5", "title" to "Dan")
    val decline = ringingNotification().actions.first { it.title == "Decline" }
    // Sending the PendingIntent and then idling the main looper delivers the broadcast to
    // CallActionReceiver. For a decline, handleAction returns before building any activity intent,
    // so no activity is started.
    decline.actionIntent.send()
    ShadowLooper.idleMainLooper()

    assertTrue(ObsidioNotifModule.isCallHandled("c5"))
    assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertTrue(callNotifications("c5").isEmpty())
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun endFlagsAndPayloadFallbacks() {
    // kind=call with an end state is a call end; other states ring.
    push("kind" to "call", "call_id" to "e1", "state" to "missed")
    assertTrue(ObsidioNotifModule.isCallHandled("e1"))
    assertNull(shadowOf(app).nextStartedService)
    // This push uses other key spellings: a capitalised kind, "callId" and "callKind". An "ended"
    // value of "0" is expected not to end the call. A JSON message is expected not to become the
    // notification text. The title falls back to "Incoming call" and the text to "Obsidio call".
    push("kind" to "Call", "callId" to "e2", "ended" to "0", "message" to "{\"type\":\"offer\"}", "callKind" to "video")
    assertFalse(ObsidioNotifModule.isCallHandled("e2"))
    val notification = ringingNotification()
    assertEquals("Incoming call", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Obsidio call", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("video", shadowOf(notification.fullScreenIntent).savedIntent.getStringExtra("obsidio_call_kind"))

    // A call push without an id rings nothing and reaches Expo.
    push("kind" to "call", "title" to "No id", "message" to "Call")
    assertNull(shadowOf(app).nextStartedService)
    assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "No id" })
  }

  @Test
  fun oneScreenAtATimeClosedOnlyForItsCallOrItsTimeout() {
    // Opening a second screen is expected to close the first, so only one screen shows at a time.
    val first = screen("s1").get()
    val controller = screen("s2")
    val second = controller.get()
    assertTrue(first.isFinishing)

    // Closing by another call's id must leave the current screen open.
    IncomingCallActivity.finishIfShowing("s1")
    assertFalse(second.isFinishing)

    // onNewIntent re-registers the screen under the new call.
    controller.newIntent(Intent().putExtra("obsidio_call_id", "s3"))
    IncomingCallActivity.finishIfShowing("s2")
    assertFalse(second.isFinishing)
    // Idling 74 s leaves the screen open, and one more second closes it, so its timeout lies
    // between 74 s and 75 s of main-looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74))
    assertFalse(second.isFinishing)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(second.isFinishing)
  }
}
