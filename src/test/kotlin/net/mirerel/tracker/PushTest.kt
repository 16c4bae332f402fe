/*
 * Tests push messaging. The FCM token must be registered with the server under the session and the
 * device's ANDROID_ID, a rotated token must be registered and removed, and nothing may be
 * registered without a session. Alerts posted by TrackerMessagingService must open the map for
 * their tracker, even when sign-in comes first. The tests also cover the fallbacks for alert text
 * and the cases where alerts are dropped.
 */
package net.mirerel.tracker

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : HostTest() {
    /**
     * The service is created lazily, so it is built only after HostTest has set up the server and
     * permissions.
     */
    private val service by lazy { Robolectric.setupService(TrackerMessagingService::class.java) }
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /** The alert that [data] (and a notification payload when given) posts, or null. */
    private fun post(data: Map<String, String>, title: String? = null, body: String? = null): Notification? {
        // Cancelling first makes singleOrNull see only this message's alert. It returns null when
        // nothing was posted.
        manager.cancelAll()
        // A notification payload is attached only when the title or the body is non-null.
        service.onMessageReceived(RemoteMessage(data, if (title ?: body != null) RemoteMessage.Notification(title, body) else null))
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    @Test
    fun tokenIsRegisteredForTheSessionAndDevice() {
        launch().get().signIn("bob", "pw")
        val session = store.sessionToken!!
        val fcmToken = runBlocking { FirebaseMessaging.getInstance().token.await() }
        // A null ANDROID_ID is expected to be sent as "unknown".
        val device = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // Registration runs in the background after sign-in, so the test polls the server's token
        // map.
        waitUntil { server.pushTokens[session]?.get(fcmToken) == device }

        service.onNewToken("rotated")
        waitUntil { server.pushTokens[session]?.containsKey("rotated") == true }
        TrackerPushRegistrar.unregisterToken(app, "rotated")
        waitUntil { server.pushTokens[session]?.containsKey("rotated") == false }

        store.clearSession()
        // Without a stored session, a new token must not reach the server. settle gives any stray
        // request time before the check.
        service.onNewToken("orphan")
        settle()
        assertTrue(server.pushTokens.values.none { it.containsKey("orphan") })
    }

    @Test
    fun alertOpensTheMapForItsTrackerAfterLogin() {
        val first = post(mapOf("imei" to "861", "body" to "Left the zone"))!!
        // Two alerts with different IMEIs must keep their own tap intents. The second one is used
        // later for newIntent.
        val second = post(mapOf("imei" to "862", "body" to "Battery low"))!!
        val intent = shadowOf(first.contentIntent).savedIntent
        assertEquals("861", intent.getStringExtra(NotificationHelper.EXTRA_IMEI))

        val controller = launch(intent)
        val activity = controller.get()
        // Launching from an alert saves its IMEI in live mode before sign-in.
        assertEquals(SavedMapPreferences("861", "live", null, null), store.savedMapPreferences())
        activity.signIn("alice", "secret")
        assertEquals("/map", activity.path)
        // Matches the page script that forces live mode with an empty group. It reads "if (true)"
        // only when the launch came from an alert.
        val forcedLive = Regex("""if \(true\) \{\s+savedPrefs = Object.assign\(\{}, savedPrefs, \{ mode: 'live', group: '' }\);""")
        assertTrue(forcedLive.containsMatchIn(activity.finishPage()))

        // An alert tapped while the activity is running must re-run the page script with the new
        // IMEI.
        controller.newIntent(shadowOf(second.contentIntent).savedIntent)
        assertTrue(activity.web.lastEvaluatedJavascript.contains(""""imei":"862""""))

        (activity.web.getJavascriptInterface("TrackerAndroid") as MapPreferencesBridge)
            .onMapPreferencesChanged("""{"imei":"900","mode":"today"}""")
        // Recreation must not apply the alert again: the page's own "today" selection survives and
        // the forced-live block is absent.
        controller.recreate()
        assertEquals(SavedMapPreferences("900", "today", null, null), store.savedMapPreferences())
        assertFalse(forcedLive.containsMatchIn(controller.get().finishPage()))
    }

    @Test
    fun alertTextFallsBackAndEmptyOrDisabledAlertsAreDropped() {
        fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
        fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)
        // The notification payload's title and body win over the data fields.
        assertEquals("Zone" to "Left", post(mapOf("title" to "Data", "body" to "Data body"), "Zone", "Left")!!.let { it.title() to it.text() })
        // The data title and body are used, and "message" is ignored while "body" is present.
        assertEquals("Data" to "Data body", post(mapOf("title" to "Data", "body" to "Data body", "message" to "m"))!!.let { it.title() to it.text() })
        // Without a title, the app name is used; without a body, "message" is used.
        assertEquals(app.getString(R.string.app_name) to "Message", post(mapOf("message" to "Message"))!!.let { it.title() to it.text() })
        // An alert with no body text, or with only blank text, is not posted.
        assertNull(post(mapOf("title" to "No body")))
        assertNull(post(mapOf("body" to "  ")))
        assertEquals(manager.notificationChannels.single().id, post(mapOf("body" to "x"))!!.channelId)
        // With alerts turned off in the prefs, incoming messages post nothing.
        NotificationPrefs(app).notificationsEnabled = false
        assertNull(post(mapOf("body" to "Alert")))
    }
}
