/*
 * Registers and unregisters this device's Firebase token with the tracker server. Each call
 * launches its request on a new IO coroutine, so the caller returns at once. Registration needs a
 * session token, either passed in after login or read from the credential store, and sends the
 * Android ID as the device id.
 */
package net.mirerel.tracker

import android.content.Context
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object TrackerPushRegistrar {

    fun registerAfterLogin(context: Context, sessionToken: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // If fetching the Firebase token throws, the coroutine ends without registering
            // anything.
            val fcmToken = runCatching {
                FirebaseMessaging.getInstance().token.await()
            }.getOrElse { return@launch }
            runCatching {
                registerToken(context, fcmToken, sessionToken)
            }
        }
    }

    // Falls back to the stored session token when none is given.
    fun registerToken(context: Context, token: String, sessionToken: String? = null) {
        val session =
            sessionToken
                ?: TrackerApp.from(context).credentialStore.sessionToken
                ?: return
        // A blank session or token returns without any network call, just as a missing stored
        // session does above.
        if (session.isBlank() || token.isBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            val client = TrackerApiClient()
            client.registerPushToken(
                sessionToken = session,
                fcmToken = token,
                deviceId = deviceId(context),
            )
        }
    }

    fun unregisterToken(context: Context, token: String) {
        // Unregistering uses only the stored session, so it does nothing once that session is
        // gone.
        val session = TrackerApp.from(context).credentialStore.sessionToken ?: return
        if (token.isBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            val client = TrackerApiClient()
            client.unregisterPushToken(session, token)
        }
    }

    /**
     * If ANDROID_ID is null, the literal unknown is sent as the device id.
     */
    private fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
}
