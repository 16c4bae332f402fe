// Stand-in for the GPS tracker's web server, which can't be had here. It does the real work of the
// parts that the app calls, on 127.0.0.1 at a free port: users with passwords and roles (given to
// the constructor), session tokens that it issues and checks, rate limiting after repeated failed
// logins, push token registrations per session, and the update metadata and the APK it names.
package net.mirerel.tracker.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.mirerel.tracker.BuildConfig
import net.mirerel.tracker.TrackerConfig
import org.json.JSONObject

class TrackerServer(private val users: Map<String, User>) : AutoCloseable {
    data class User(val password: String, val role: String)

    /** Session token to username. */
    val sessions = ConcurrentHashMap<String, String>()

    /** Session token to its registered push tokens and their device ids. */
    val pushTokens = ConcurrentHashMap<String, MutableMap<String, String>>()

    private val failedLogins = ConcurrentHashMap<String, Int>()

    /** The version that the update metadata announces; the app's own by default. */
    @Volatile var updateVersionName: String = BuildConfig.VERSION_NAME
    @Volatile var updateVersionCode: Int = BuildConfig.VERSION_CODE
    var apk = File("stubs/host/TrackerControl.apk")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(TrackerConfig.LOGIN_PATH) { handle(it) { login(it) } }
        server.createContext(TrackerConfig.SESSION_API_PATH) { handle(it) { sessionInfo(it) } }
        server.createContext(TrackerConfig.PUSH_REGISTER_PATH) { handle(it) { push(it) } }
        server.createContext(TrackerConfig.APP_METADATA_PATH) { handle(it) { updateMetadata() } }
        server.createContext(APK_PATH) { exchange -> handle(exchange) { 200 to apk.readBytes() } }
        server.start()
    }

    private fun login(exchange: HttpExchange): Pair<Int, Any> {
        if (exchange.requestMethod != "POST") return 405 to ""
        val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
            .associate { it.substringBefore('=').urlDecoded() to it.substringAfter('=').urlDecoded() }
        val username = form["username"].orEmpty()
        if ((failedLogins[username] ?: 0) >= MAX_FAILED_LOGINS) {
            exchange.responseHeaders.add("Retry-After", RETRY_AFTER_SECONDS.toString())
            return 429 to "too many attempts"
        }
        if (users[username]?.password != form["password"]) {
            failedLogins.merge(username, 1, Int::plus)
            return 401 to "wrong username or password"
        }
        failedLogins.remove(username)
        val token = UUID.randomUUID().toString()
        sessions[token] = username
        exchange.responseHeaders.add("Set-Cookie", "${TrackerConfig.SESSION_COOKIE}=$token; Path=/; HttpOnly")
        return 200 to "ok"
    }

    private fun sessionInfo(exchange: HttpExchange): Pair<Int, Any> {
        val username = sessionOf(exchange)?.let { sessions[it] } ?: return 401 to "no session"
        return 200 to JSONObject().put("username", username).put("role", users.getValue(username).role)
    }

    private fun push(exchange: HttpExchange): Pair<Int, Any> {
        val session = sessionOf(exchange)?.takeIf { sessions.containsKey(it) } ?: return 401 to "no session"
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val tokens = pushTokens.getOrPut(session) { ConcurrentHashMap() }
        when (exchange.requestMethod) {
            "POST" -> tokens[body.getString("token")] = body.getString("device_id")
            "DELETE" -> tokens.remove(body.getString("token"))
            else -> return 405 to ""
        }
        return 200 to "ok"
    }

    private fun updateMetadata(): Pair<Int, Any> = 200 to JSONObject()
        .put("version_name", updateVersionName)
        .put("version_code", updateVersionCode)
        .put("apk_url", baseUrl + APK_PATH)
        .put("apk_size", apk.length())

    private fun sessionOf(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("${TrackerConfig.SESSION_COOKIE}=") }?.substringAfter('=')

    private fun handle(exchange: HttpExchange, answer: () -> Pair<Int, Any>) {
        exchange.use {
            val (status, body) = runCatching(answer).getOrElse { 400 to (it.message ?: "bad request") }
            val bytes = if (body is ByteArray) body else body.toString().toByteArray()
            if (body is JSONObject) it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun String.urlDecoded(): String = URLDecoder.decode(this, "UTF-8")

    override fun close() = server.stop(0)

    companion object {
        const val APK_PATH = "/TrackerControl.apk"
        const val MAX_FAILED_LOGINS = 5
        const val RETRY_AFTER_SECONDS = 60
    }
}
