/*
 * Tests biometric sign-in. rememberedLogin signs in as bob with the biometric box checked, then
 * clears only the session, so the next launch must start from the stored credentials. prompted
 * launches again and lets the prompt come up. ShadowBiometricPrompt then ends it with success or
 * with an error. The tests also check that the saved credentials are unreadable in the prefs file,
 * and that the box follows biometric availability at sign-in time.
 */
package net.mirerel.tracker

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.widget.CheckBox
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class BiometricSignInTest : HostTest() {
    private fun biometrics(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(available)

    private fun rememberedLogin(): MainActivity {
        biometrics(true)
        val activity = launch().get()
        activity.findViewById<CheckBox>(R.id.biometricCheckbox).isChecked = true
        activity.signIn("bob", "pw")
        // clearSession drops the token but keeps the saved credentials and biometric flag.
        store.clearSession()
        return activity
    }

    /** The next launch, with its prompt up. */
    private fun prompted(): MainActivity = launch().get().also { settle() }

    @Test
    fun rememberedLoginSignsInWithBiometricsOnNextLaunch() {
        rememberedLogin()
        assertEquals("bob", store.username)
        assertEquals("pw", store.password)
        assertTrue(store.biometricEnabled)
        // The raw prefs XML must contain neither the username, nor the password as element text
        // (">pw<"), nor a key called "username".
        val raw = File(app.filesDir.parentFile, "shared_prefs/tracker_secure_prefs.xml").readText()
        assertFalse(raw.contains("bob") || raw.contains(">pw<") || raw.contains("username"))

        val activity = prompted()
        // While the prompt is up, the password form is hidden and only the biometric and
        // use-password buttons show.
        assertFalse(activity.shown(R.id.usernameLayout) || activity.shown(R.id.signInButton))
        assertTrue(activity.shown(R.id.biometricButton) && activity.shown(R.id.usePasswordButton))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { activity.shown(R.id.webPanel) }
        assertEquals("/map", activity.path)
        // The server maps the new token to bob, which shows that the stored password really signed
        // in.
        assertEquals("bob", server.sessions[store.sessionToken])
    }

    @Test
    fun promptFallsBackToThePasswordForm() {
        rememberedLogin()
        prompted().apply {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            settle()
            assertTrue(shown(R.id.usernameLayout) && shown(R.id.passwordLayout))
        }
        prompted().apply {
            findViewById<View>(R.id.usePasswordButton).performClick()
            assertTrue(shown(R.id.usernameLayout) && shown(R.id.signInButton))
        }
        prompted().apply {
            // A hardware error shows the prompt's own message as the login error.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "Sensor busy")
            settle()
            assertEquals("Sensor busy", text(R.id.loginError))
        }
        prompted().apply {
            // The stored password is made blank before the prompt succeeds. Success must then fall
            // back to the password form and not open the web panel.
            store.password = " "
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            settle()
            assertTrue(shown(R.id.passwordLayout) && !shown(R.id.webPanel))
        }
    }

    @Test
    fun checkboxFollowsBiometricAvailability() {
        biometrics(false)
        launch().get().apply {
            val box = findViewById<CheckBox>(R.id.biometricCheckbox)
            assertFalse(box.isEnabled || box.isChecked)
        }
        biometrics(true)
        launch().get().apply {
            val box = findViewById<CheckBox>(R.id.biometricCheckbox)
            assertTrue(box.isEnabled)
            box.isChecked = true
            // If biometrics become unavailable between checking the box and signing in, the
            // password is saved but biometric sign-in stays off.
            biometrics(false)
            signIn("bob", "pw")
        }
        assertEquals("pw", store.password)
        assertFalse(store.biometricEnabled)
    }
}
