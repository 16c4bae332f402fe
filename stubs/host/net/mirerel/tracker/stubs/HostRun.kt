// Starts the app in its host here: the stand-in tracker server on 127.0.0.1, the stand-in keystore,
// then MainActivity launched by Robolectric from the manifest's launcher intent, and prints what
// the screen shows. Run: mvn -q test -Dtest=HostRun (README). Not part of the test suite.
package net.mirerel.tracker.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.mirerel.tracker.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostRun {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        TrackerServer(mapOf("demo" to TrackerServer.User("demo", "user"))).use { server ->
            System.setProperty("tracker.baseUrl", server.baseUrl)
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
                repeat(20) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                println("Tracker server stand-in at ${server.baseUrl}; the screen shows:")
                show(controller.get().window.decorView)
            }
        }
    }

    /** Each visible text on the screen, with its hint in brackets. */
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        val label = (view as? TextView)?.let { text ->
            listOfNotNull(text.text?.toString()?.ifEmpty { null }, text.hint?.let { "[$it]" }).joinToString(" ")
        }
        if (!label.isNullOrEmpty()) println("  ${view.javaClass.simpleName}: $label")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
