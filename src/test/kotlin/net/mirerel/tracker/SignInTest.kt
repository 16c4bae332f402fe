/*
 * Tests password sign-in and the session lifecycle in MainActivity against the test TrackerServer.
 * The tests cover the form prefilled with the saved username, the start path and chips for each
 * role, the message for each failure, and reusing or dropping a stored session. They also cover
 * chip navigation, which WebView navigations are kept inside the app, and the state that survives
 * recreation.
 */
package net.mirerel.tracker

import android.view.View
import android.webkit.CookieManager
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import net.mirerel.tracker.stubs.TrackerServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : HostTest() {
    private fun MainActivity.chip(id: Int) = findViewById<Chip>(id)

    @Test
    fun launchShowsPasswordFormWithSavedUsername() {
        store.username = "bob"
        val activity = launch().get()
        assertTrue(activity.shown(R.id.loginPanel) && activity.shown(R.id.usernameLayout) && activity.shown(R.id.signInButton))
        // Before sign-in, only the login panel is visible: no web panel, no chip bar and no error
        // text.
        assertFalse(activity.shown(R.id.webPanel) || activity.shown(R.id.navChips) || activity.shown(R.id.loginError))
        assertEquals("bob", activity.text(R.id.usernameInput))
        assertEquals("net.mirerel.tracker:layout/activity_main", activity.resources.getResourceName(R.layout.activity_main))
    }

    @Test
    fun passwordLoginOpensTheRoleStartPath() {
        val activity = launch().get()
        activity.signIn("alice", "secret")
        val token = store.sessionToken!!
        assertEquals("alice", server.sessions[token])
        // The token must also reach the WebView's CookieManager as tracker_web_session, because
        // the pages read the session from that cookie.
        assertTrue(CookieManager.getInstance().getCookie(server.baseUrl).contains("tracker_web_session=$token"))
        assertTrue(activity.shown(R.id.webPanel) && !activity.shown(R.id.loginPanel))
        // An admin starts on /admindashboard with the admin chip checked, and the ordinary
        // dashboard chip is hidden.
        assertEquals("/admindashboard", activity.path)
        assertTrue(activity.chip(R.id.chipAdminDashboard).isChecked && activity.shown(R.id.chipAdminDashboard))
        assertFalse(activity.shown(R.id.chipDashboard))
    }

    @Test
    fun rolesPickChipsAndStartPath() {
        val user = launch().get().apply { signIn("bob", "pw") }
        assertEquals("/map", user.path)
        // A user starts on /map with the dashboard and alerts chips.
        assertTrue(user.shown(R.id.chipDashboard) && user.shown(R.id.chipAlerts) && user.chip(R.id.chipMap).isChecked)
        assertFalse(user.shown(R.id.chipAdminDashboard))
        // The session is cleared so that the next launch shows the form for the second account.
        store.clearSession()
        val mapOnly = launch().get().apply { signIn("maya", "pw") }
        assertEquals("/map", mapOnly.path)
        // A maponly account also starts on /map but gets no chip bar at all.
        assertFalse(mapOnly.shown(R.id.navChips))
    }

    @Test
    fun loginFailuresShowTheirMessageAndEnableTheButton() {
        val activity = launch().get()
        fun attempt(username: String, password: String, message: String) {
            activity.signIn(username, password)
            assertEquals(message, activity.text(R.id.loginError))
            assertTrue(activity.findViewById<View>(R.id.signInButton).isEnabled)
            // Every failure must leave no stored token and enable the button again.
            assertNull(store.sessionToken)
        }
        // A blank password gets the same message as a wrong one.
        attempt("bob", " ", activity.getString(R.string.login_failed))
        // After MAX_FAILED_LOGINS wrong passwords, even the right password is answered with the
        // rate-limit message.
        repeat(TrackerServer.MAX_FAILED_LOGINS) { attempt("bob", "wrong", activity.getString(R.string.login_failed)) }
        attempt("bob", "pw", activity.getString(R.string.rate_limited))
        System.setProperty("tracker.baseUrl", server.baseUrl + "/elsewhere")
        // Pointing the base URL at a path the server does not serve gives a 404, and that message
        // is shown word for word.
        attempt("alice", "secret", "Sign-in failed: the server answered 404")
        System.setProperty("tracker.baseUrl", server.baseUrl)
        server.close()
        // A closed server makes the connection fail, which shows the network_error message.
        attempt("alice", "secret", activity.getString(R.string.network_error))
    }

    @Test
    fun storedSessionIsReusedWhileTheServerKnowsIt() {
        // A token is fetched straight from the API and stored before launch, so the launch must
        // check it with the server and open the map without the form.
        store.sessionToken = (runBlocking { TrackerApiClient().login("bob", "pw") } as LoginResult.Success).sessionToken
        val activity = launch().get()
        waitUntil { activity.shown(R.id.webPanel) }
        assertEquals("/map", activity.path)

        // Once the server forgets every session, the stored token must be cleared and the form
        // shown.
        server.sessions.clear()
        val refused = launch().get()
        waitUntil { store.sessionToken == null }
        assertTrue(refused.shown(R.id.loginPanel) && refused.shown(R.id.usernameLayout))
        assertFalse(refused.shown(R.id.webPanel))
    }

    @Test
    fun chipsLoadTheirPathsAndAlertsOpensSettings() {
        val activity = launch().get().apply { signIn("bob", "pw") }
        activity.chip(R.id.chipDashboard).performClick()
        assertEquals("/dashboard", activity.path)
        assertTrue(activity.chip(R.id.chipDashboard).isChecked && !activity.chip(R.id.chipMap).isChecked)
        activity.chip(R.id.chipMap).performClick()
        assertEquals("/map", activity.path)
        // The alerts chip loads no page; it starts NotificationSettingsActivity.
        activity.chip(R.id.chipAlerts).performClick()
        assertEquals(
            NotificationSettingsActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className,
        )
    }

    @Test
    fun webNavigationStaysOnTheTrackerAndLoginEndsTheSession() {
        val activity = launch().get().apply { signIn("bob", "pw") }
        val token = store.sessionToken!!
        // Tracker URLs load in the WebView. Other hosts are kept from loading and opened through
        // an intent. The login page is kept from loading and signs out: the token and cookie are
        // cleared, session_expired is shown, and the username stays filled in.
        assertFalse(activity.navigate(server.baseUrl + "/dashboard"))
        assertTrue(activity.navigate("https://elsewhere.example/page"))
        assertEquals("https://elsewhere.example/page", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.navigate(server.baseUrl + "/login?next=/map"))
        assertNull(store.sessionToken)
        assertFalse(CookieManager.getInstance().getCookie(server.baseUrl).orEmpty().contains(token))
        assertEquals(activity.getString(R.string.session_expired), activity.text(R.id.loginError))
        assertTrue(activity.shown(R.id.loginPanel) && activity.shown(R.id.passwordLayout))
        assertFalse(activity.shown(R.id.webPanel) || activity.shown(R.id.navChips))
        assertEquals("bob", activity.text(R.id.usernameInput))
    }

    @Test
    fun recreationKeepsTokenRoleAndPath() {
        val controller = launch()
        controller.get().apply { signIn("alice", "secret") }.chip(R.id.chipMap).performClick()
        // After recreation, the web panel, the admin chips and the last path (/map) must all still
        // be in place.
        controller.recreate()
        val activity = controller.get()
        assertTrue(activity.shown(R.id.webPanel) && activity.shown(R.id.chipAdminDashboard))
        assertEquals("/map", activity.path)
        assertTrue(activity.chip(R.id.chipMap).isChecked)
    }
}
