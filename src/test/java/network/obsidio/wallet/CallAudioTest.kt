/*
 * Checks the call-audio side under Robolectric: the active-call foreground service with its
 * notification, wake lock and stop action; the ringtone module's switching between ringtone,
 * normal and in-communication audio modes; the call channel replacing an older one; and the VPN
 * and keyguard queries. Module methods run with a JsPromise, and the value it resolved with is
 * compared, much as JS would await it.
 */
package network.obsidio.wallet

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallAudioTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private val module = ReactHost.module<CallRingtoneModule>()

  /**
   * Runs one module method with a fresh JsPromise and returns what that promise resolved with.
   */
  private fun call(method: (CallRingtoneModule, JsPromise) -> Unit): Any? =
    JsPromise().also { method(module, it) }.resolved()

  @Test
  fun activeCallServiceKeepsTheMicrophoneCallInTheForeground() {
    ActiveCallService.start(app, "Alice", "", true)
    // Robolectric only records the start intent. The test builds the service from that intent and
    // runs create and startCommand itself, as Android would.
    val started = shadowOf(app).nextStartedService
    val controller = Robolectric.buildService(ActiveCallService::class.java, started).create().startCommand(0, 1)
    val service = controller.get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(ActiveCallService.CHANNEL_ID, notification.channelId)
    // With an empty second argument to start, the notification text is expected to be "Obsidio
    // call", and tapping the notification is expected to open MainActivity.
    assertEquals("Obsidio call", notification.extras.getString(android.app.Notification.EXTRA_TEXT))
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    assertTrue(ActiveCallService.isRunning())
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)

    // After a screen-off broadcast has been delivered by idling the main looper, the call's audio
    // mode is expected to still be in-communication.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    ShadowLooper.idleMainLooper()
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

    // Teardown is expected to leave the service not running, its notification gone and the wake
    // lock released.
    ActiveCallService.stop(app)
    controller.destroy()
    assertFalse(ActiveCallService.isRunning())
    assertTrue(nm.activeNotifications.none { it.id == ActiveCallService.NOTIF_ID })
    assertFalse(lock.isHeld)

    // A start carrying ACTION_STOP is expected to make the service stop itself.
    val stopIntent = Intent(app, ActiveCallService::class.java).setAction(ActiveCallService.ACTION_STOP)
    val stopped = Robolectric.buildService(ActiveCallService::class.java, stopIntent).create().startCommand(0, 2).get()
    assertTrue(shadowOf(stopped).isStoppedBySelf)
  }

  @Test
  fun ringtonePlaysAndStops() {
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    // Registers a 30 000 ms clip with no preparation delay for the default ringtone URI, so the
    // shadow player can prepare it. The ring stream is then given a non-zero volume before play.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(30_000, 0))
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    val players = ArrayList<MediaPlayer>()
    // Collects every MediaPlayer created, so the test can pick out the single one that is playing.
    ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }

    assertEquals(true, call { m, p -> m.play(p) })
    val player = players.single { it.isPlaying }
    assertTrue(player.isLooping)
    assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
    assertEquals(AudioManager.STREAM_RING, shadowOf(audio).lastAudioFocusRequest.streamType)

    // stopRingtone silences the player but leaves the ringtone mode. Only stop returns the mode to
    // normal. prepareInCall then switches to in-communication, with focus on the voice-call
    // stream.
    assertEquals(true, call { m, p -> m.stopRingtone(p) })
    assertFalse(player.isPlaying)
    assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
    assertEquals(true, call { m, p -> m.stop(p) })
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertEquals(true, call { m, p -> m.prepareInCall(p) })
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).lastAudioFocusRequest.streamType)
  }

  @Test
  fun callChannelVpnAndKeyguard() {
    // An older channel exists beforehand. ensureCallChannel is expected to resolve with the new
    // id, create that channel at high importance with the default ringtone as its sound, and
    // delete the old one.
    nm.createNotificationChannel(NotificationChannel("obsidio-calls-v3", "Old calls", NotificationManager.IMPORTANCE_HIGH))
    assertEquals("obsidio-calls-v9", call { m, p -> m.ensureCallChannel(p) })
    val channel = nm.getNotificationChannel("obsidio-calls-v9")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), channel.sound)
    assertEquals(null, nm.getNotificationChannel("obsidio-calls-v3"))

    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no VPN network the query resolves false. Adding a connected network that has the VPN
    // transport makes it resolve true.
    assertEquals(false, call { m, p -> m.isVpnActive(p) })
    val vpn = ShadowNetwork.newInstance(77)
    shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
    shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
      shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    })
    assertEquals(true, call { m, p -> m.isVpnActive(p) })

    // The query is expected to follow the keyguard's locked state as the shadow sets it.
    val km = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    assertEquals(false, call { m, p -> m.isKeyguardLocked(p) })
    shadowOf(km).setKeyguardLocked(true)
    assertEquals(true, call { m, p -> m.isKeyguardLocked(p) })
  }
}
