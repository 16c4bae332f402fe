/*
 * Handles Firebase push events for the tracker. A refreshed token is handed to
 * TrackerPushRegistrar for registration with the server. Each incoming message becomes a tracker
 * alert carrying its optional maps_url and imei, unless notificationsEnabled in NotificationPrefs
 * is false.
 */
package net.mirerel.tracker

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TrackerMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d(TAG, "FCM token refreshed")
        TrackerPushRegistrar.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val prefs = NotificationPrefs(applicationContext)
        if (!prefs.notificationsEnabled) return
        val data = message.data
        val title =
            message.notification?.title
                ?: data["title"]
                ?: getString(R.string.app_name)
        // The body comes from the notification payload, then the data keys body and then message.
        // If all are absent the message is dropped, and a blank body is dropped below.
        val body =
            message.notification?.body
                ?: data["body"]
                ?: data["message"]
                ?: return
        if (body.isBlank()) return
        NotificationHelper.showTrackerAlert(
            applicationContext,
            prefs,
            title,
            body,
            mapsUrl = data["maps_url"],
            imei = data["imei"],
        )
    }

    companion object {
        private const val TAG = "TrackerFCM"
    }
}
