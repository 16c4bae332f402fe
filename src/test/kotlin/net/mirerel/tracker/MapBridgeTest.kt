/*
 * Tests the link between the map page and the stored map selection. The saved selection is put
 * into the script the app runs when the page finishes loading. The page's "TrackerAndroid"
 * interface writes changes back to the CredentialStore.
 */
package net.mirerel.tracker

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MapBridgeTest : HostTest() {
    @Test
    fun mapPageRestoresAndSavesTheSelection() {
        store.saveMapPreferences(SavedMapPreferences("861", "today", null, "2026-12-01"))
        val activity = launch().get().apply { signIn("bob", "pw") }
        val script = activity.finishPage()
        // A null group reaches the page as an empty string.
        listOf(""""imei":"861"""", """"mode":"today"""", """"date":"2026-12-01"""", """"group":""""").forEach {
            assertTrue(it, script.contains(it))
        }

        val bridge = activity.web.getJavascriptInterface("TrackerAndroid") as MapPreferencesBridge
        // The IMEI is trimmed, an empty date becomes null, and a missing mode becomes "live".
        bridge.onMapPreferencesChanged("""{"imei":" 42 ","group":"fleet","date":""}""")
        assertEquals(SavedMapPreferences("42", "live", "fleet", null), store.savedMapPreferences())
        // onImeiChanged keeps only the IMEI, so the group and date are reset.
        bridge.onImeiChanged("77")
        assertEquals(SavedMapPreferences("77", "live", null, null), store.savedMapPreferences())
        bridge.onMapPreferencesChanged("{not json")
        bridge.onImeiChanged(" ")
        // Malformed JSON followed by a blank IMEI leaves only the default mode: a blank IMEI is
        // stored as null.
        assertEquals(SavedMapPreferences(null, "live", null, null), store.savedMapPreferences())

        activity.findViewById<View>(R.id.chipMap).performClick()
        assertTrue(activity.finishPage().contains(""""mode":"live""""))
    }

    @Test
    fun chipsHideThePagesMapLinks() {
        val activity = launch().get().apply { signIn("bob", "pw") }
        activity.findViewById<View>(R.id.chipDashboard).performClick()
        // On the dashboard, the script run on page finish is exactly the link-hiding script.
        assertEquals(MapPreferencesBridge.hideWebMapLinks(), activity.finishPage())
    }
}
