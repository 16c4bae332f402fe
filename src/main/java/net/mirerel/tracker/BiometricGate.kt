/*
 * Shows the system biometric prompt limited to weak-class biometrics and routes its outcome to
 * caller callbacks. authenticate first checks availability through canAuthenticate and reports
 * through onError without prompting when it is unavailable. Otherwise it builds a prompt whose
 * callbacks run on the main executor and maps success, cancellation, errors and failed attempts
 * onto the three lambdas.
 */
package net.mirerel.tracker

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Thin wrapper around [BiometricPrompt].
 */
class BiometricGate(private val activity: FragmentActivity) {

    /**
     * True only when BIOMETRIC_WEAK authentication is usable right now; any other status, such as
     * no hardware or nothing enrolled, counts as false.
     */
    fun canAuthenticate(): Boolean {
        val mgr = BiometricManager.from(activity)
        return mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate(
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onCancel: () -> Unit = {},
    ) {
        if (!canAuthenticate()) {
            onError(activity.getString(R.string.biometric_not_available))
            return
        }

        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // The user dismissing the prompt or pressing the negative
                // button is reported as a cancel, not an error.
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                ) {
                    onCancel()
                } else {
                    onError(errString.toString())
                }
            }

            // Called on each rejected attempt while the prompt stays open, so onError may fire
            // several times in one authenticate call and before a later success.
            override fun onAuthenticationFailed() {
                onError("Authentication failed")
            }
        })

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.biometric_unlock))
            .setSubtitle(activity.getString(R.string.biometric_subtitle))
            .setNegativeButtonText(activity.getString(R.string.use_password_instead))
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .build()

        prompt.authenticate(info)
    }
}
