/*
 * Stand-in for Expo Notifications' ExpoFirebaseMessagingService, which no registry reachable here
 * serves. Like Expo's, it extends the real FirebaseMessagingService and presents a message it is
 * handed: the title and body (from the data payload, else the notification part) as a
 * notification. No Expo runtime or JS delivery is rebuilt.
 */
package expo.modules.notifications.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val title = data["title"] ?: remoteMessage.notification?.title
    val body = data["message"] ?: data["body"] ?: remoteMessage.notification?.body
    if (title == null && body == null) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
      )
    }
    val icon = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(icon)
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true)
      .build()
    nm.notify(remoteMessage.messageId, 0, notification)
  }

  private companion object {
    const val CHANNEL_ID = "expo_notifications_fallback_notification_channel"
  }
}
