/*
 * Talks to the tracker server with OkHttp, always on Dispatchers.IO. login posts the credentials
 * as a form and turns the HTTP outcome into a LoginResult, taking the session token from the
 * response's Set-Cookie headers. Every other call builds its request through sessionRequest, which
 * sends that token back as the session cookie. The OkHttpClient lives in the companion, so all
 * instances share one client and its connection pool. Each response is closed by use.
 */
package net.mirerel.tracker

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The tracker's web API. Login is a form POST to LOGIN_PATH that answers with the session cookie;
 * the other calls send that cookie.
 */
class TrackerApiClient {

    suspend fun login(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(TrackerConfig.BASE_URL + TrackerConfig.LOGIN_PATH)
            .post(FormBody.Builder().add("username", username).add("password", password).build())
            .build()
        try {
            client.newCall(request).execute().use { response ->
                when {
                    // The 401/403 and 429 cases must come before the isSuccessful check, because
                    // isSuccessful is also false for them and would map them to Unexpected.
                    response.code == 401 || response.code == 403 ->
                        LoginResult.InvalidCredentials("Wrong username or password")
                    // Only a plain number of seconds is read: "Retry-After: 30 " gives 30. An
                    // HTTP-date or a missing header gives null.
                    response.code == 429 ->
                        LoginResult.RateLimited(response.header("Retry-After")?.trim()?.toIntOrNull())
                    !response.isSuccessful ->
                        LoginResult.Unexpected("Sign-in failed: the server answered ${response.code}")
                    else -> Cookie.parseAll(request.url, response.headers)
                        .firstOrNull { it.name == TrackerConfig.SESSION_COOKIE && it.value.isNotEmpty() }
                        ?.let { LoginResult.Success(it.value) }
                        ?: LoginResult.Unexpected("Sign-in failed: the server started no session")
                }
            }
        } catch (e: IOException) {
            // Only IOException becomes NetworkError; any other exception reaches the caller.
            LoginResult.NetworkError(e.message ?: "Network error")
        }
    }

    /** Null when the server refuses the token or cannot be reached. */
    suspend fun fetchSessionInfo(token: String): WebSessionInfo? = withContext(Dispatchers.IO) {
        // runCatching turns every failure into null: a network error, a body that is not JSON, or
        // a missing role, where getString throws. A non-2xx answer also returns null, so the
        // caller cannot tell a refused token from a failed connection.
        runCatching {
            client.newCall(sessionRequest(token, TrackerConfig.SESSION_API_PATH).get().build()).execute()
                .use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val json = JSONObject(response.body?.string().orEmpty())
                    val role = json.getString("role")
                    // A missing username becomes an empty string through optString. Admin status
                    // comes only from comparing the role with ROLE_ADMIN.
                    WebSessionInfo(json.optString("username"), role, role == WebSessionInfo.ROLE_ADMIN)
                }
        }.getOrNull()
    }

    /**
     * Registration sends POST with the FCM token and the device id. Unregistration sends DELETE to
     * the same path with only the token.
     */
    suspend fun registerPushToken(sessionToken: String, fcmToken: String, deviceId: String): Boolean =
        sendPush(sessionToken, "POST", JSONObject().put("token", fcmToken).put("device_id", deviceId))

    suspend fun unregisterPushToken(sessionToken: String, token: String): Boolean =
        sendPush(sessionToken, "DELETE", JSONObject().put("token", token))

    /**
     * Returns true only for a 2xx answer and false on an IOException. Other exceptions reach the
     * caller.
     */
    private suspend fun sendPush(sessionToken: String, method: String, body: JSONObject): Boolean =
        withContext(Dispatchers.IO) {
            val request = sessionRequest(sessionToken, TrackerConfig.PUSH_REGISTER_PATH)
                .method(method, body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            try {
                client.newCall(request).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                false
            }
        }

    /**
     * The Cookie header is set by hand because a default OkHttpClient keeps no cookie jar, so it
     * sends no cookies unless told to.
     */
    private fun sessionRequest(token: String, path: String): Request.Builder =
        Request.Builder()
            .url(TrackerConfig.BASE_URL + path)
            .header("Cookie", "${TrackerConfig.SESSION_COOKIE}=$token")

    companion object {
        private val client = OkHttpClient()
    }
}
