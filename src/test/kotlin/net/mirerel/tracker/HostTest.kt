/*
 * Base class for the Robolectric tests. Before each test it installs AndroidKeyStoreStub, starts a
 * TrackerServer with an admin, a user and a maponly account, points the tracker.baseUrl property
 * at it and grants POST_NOTIFICATIONS. After each test it closes the server. Its helpers launch
 * MainActivity, poll the main looper until a condition holds, and play the WebView's side by
 * calling the activity's WebViewClient directly.
 */
package net.mirerel.tracker

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import net.mirerel.tracker.stubs.AndroidKeyStoreStub
import net.mirerel.tracker.stubs.TrackerServer
import net.mirerel.tracker.stubs.TrackerServer.User
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host as JOBS.md runs it: the stand-in server and keystore, MainActivity from the launcher. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    protected lateinit var server: TrackerServer
    /**
     * The test application is TrackerApp, so store is the same CredentialStore the activity uses.
     */
    protected val app get() = RuntimeEnvironment.getApplication() as TrackerApp
    protected val store get() = app.credentialStore

    @Before
    fun startHost() {
        AndroidKeyStoreStub.install()
        server = TrackerServer(
            mapOf("alice" to User("secret", "admin"), "bob" to User("pw", "user"), "maya" to User("pw", "maponly")),
        )
        // SignInTest changes this property during a test to send requests elsewhere, so it is set
        // again before every test.
        System.setProperty("tracker.baseUrl", server.baseUrl)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopHost() = server.close()

    /**
     * Without an intent, the launcher intent is used. setup() takes the activity through create,
     * start and resume.
     */
    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName),
    ).setup()

    /**
     * Background work posts its results to the main looper, so each round runs that looper and
     * then sleeps 20 ms. 300 rounds allow about six seconds before the test fails with "timed
     * out".
     */
    protected fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Lets the launch's background work (the update check) finish. */
    protected fun settle() = repeat(25) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    protected fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    protected fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected val MainActivity.web get() = shadowOf(findViewById<WebView>(R.id.webView))
    /**
     * Null when no URL has been loaded. Otherwise it is the path on the test server, such as
     * "/map".
     */
    protected val MainActivity.path get() = web.lastLoadedUrl?.removePrefix(server.baseUrl)

    protected fun MainActivity.signIn(username: String, password: String) {
        findViewById<EditText>(R.id.usernameInput).setText(username)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<View>(R.id.signInButton).performClick()
        // The button is enabled again when an attempt ends, whether it succeeded or failed, so
        // this wait covers both.
        waitUntil { findViewById<View>(R.id.signInButton).isEnabled }
    }

    /** The WebView's side: the loaded page finishing; gives the last script the app ran in it. */
    protected fun MainActivity.finishPage(): String {
        // Robolectric's WebView loads no pages, so the client's onPageFinished is called here by
        // hand.
        web.webViewClient.onPageFinished(findViewById(R.id.webView), web.lastLoadedUrl)
        return web.lastEvaluatedJavascript
    }

    /** The WebView's side: the page navigating to [url]; true when the app keeps it from loading. */
    protected fun MainActivity.navigate(url: String): Boolean =
        web.webViewClient.shouldOverrideUrlLoading(findViewById(R.id.webView), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
}
