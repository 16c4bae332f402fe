/*
 * Tests the in-app update flow against the test TrackerServer. Before each test, the server offers
 * 2.2.0 with code 27, the installed package is signed "0a0b", and the downloaded APK is reported
 * as the same package and signer. offered launches MainActivity and waits for the update dialog.
 * chooseUpdate presses its positive button and waits for either a started activity or the
 * download-failed message. The tests cover the install-permission detour, refused APKs and dialogs
 * that must not appear again.
 */
package net.mirerel.tracker

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class AppUpdateTest : HostTest() {
    private val packages get() = shadowOf(app.packageManager)
    private val apk get() = File(app.cacheDir, "TrackerControl-update.apk")
    private val dialogs get() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
    /**
     * If the dialog has no message view, toString on null yields "null", so a comparison fails
     * rather than throws.
     */
    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)?.text.toString()

    @Before
    fun newerVersion() {
        server.updateVersionName = "2.2.0"
        server.updateVersionCode = 27
        // The installed package gets the same signature the archive reports, so a matching
        // download passes the signer comparison.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        downloadedApkIs(app.packageName, "0a0b")
    }

    /** The phone's view of the APK once it is downloaded. */
    private fun downloadedApkIs(packageName: String, signer: String) = packages.setPackageArchiveInfo(
        apk.path,
        PackageInfo().also {
            it.packageName = packageName
            it.signatures = arrayOf(Signature(signer))
        },
    )

    /** A launch that has shown the update dialog. */
    private fun offered(canInstall: Boolean = true): ActivityController<MainActivity> {
        // This flag decides whether pressing update first leads to the unknown-sources settings.
        packages.setCanRequestPackageInstalls(canInstall)
        val controller = launch()
        // The update check finishes off the main thread, so the dialog appears only after polling.
        waitUntil { dialogs.isNotEmpty() }
        return controller
    }

    private fun MainActivity.chooseUpdate(): Intent? {
        dialogs.last().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val failed = getString(R.string.app_update_download_failed)
        // A failed download starts no activity, so the wait also ends when the dialog shows the
        // failure text, and the method then returns null.
        waitUntil { shadowOf(this).peekNextStartedActivity() != null || dialogs.last().message == failed }
        // nextStartedActivity consumes the intent, so a later peek sees only activities started
        // afterwards.
        return shadowOf(this).nextStartedActivity
    }

    /** One test: FileProvider keeps its first root for the process, and each test has its own cache dir. */
    @Test
    fun updateAsksInstallPermissionThenHandsTheCheckedApkToTheInstaller() {
        val controller = offered(canInstall = false)
        val activity = controller.get()
        // The message names the offered version and "2.1.10" as the installed one.
        assertEquals(activity.getString(R.string.app_update_message, "2.2.0", "2.1.10"), dialogs.single().message)
        val settings = activity.chooseUpdate()!!
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.action)
        assertEquals("package:net.mirerel.tracker", settings.dataString)

        // Granting the permission and then pausing and resuming acts like coming back from
        // settings. The app must then go on to the installer without another click.
        packages.setCanRequestPackageInstalls(true)
        controller.pause().resume()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("net.mirerel.tracker.fileprovider", install.data?.authority)
        // The installer can read the FileProvider content URI only with this read grant.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(activity.getString(R.string.app_update_downloading, 100), dialogs.last().message)
        // Equal bytes show that the whole APK from the server reached the cache path.
        assertArrayEquals(server.apk.readBytes(), apk.readBytes())
    }

    @Test
    fun apkOfAnotherPackageOrSignerOrAFailedDownloadShowsTheError() {
        // There are three refusals: another package name, another signer, and a server APK that
        // does not exist. Each must end on the error message with no APK left in the cache.
        for (refuse in listOf({ downloadedApkIs("com.example.other", "0a0b") }, { downloadedApkIs(app.packageName, "0c0d") }, { server.apk = File("missing.apk") })) {
            refuse()
            val activity = offered().get()
            assertNull(activity.chooseUpdate())
            assertEquals(activity.getString(R.string.app_update_download_failed), dialogs.last().message)
            assertFalse(apk.exists())
            // Clearing the shown dialogs makes dialogs.last() in the next round refer to that
            // round's launch.
            ShadowDialog.reset()
        }
    }

    @Test
    fun laterOrNoNewerVersionShowsNothing() {
        // Pressing the negative button ("later") declines version 27.
        offered().get().apply { dialogs.single().getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }
        // The dialog runs the button's listener from the main looper, as a phone does before the next launch.
        shadowOf(Looper.getMainLooper()).idle()
        launch().also { settle() }
        // The relaunch at the same version code showed nothing, so the count is still one.
        assertEquals(1, dialogs.size)
        // Code 28 is newer than the declined 27 and is offered again. Code 26 and a closed server
        // show nothing, so the total stays two.
        server.updateVersionCode = 28
        offered()
        server.updateVersionCode = 26
        launch().also { settle() }
        server.close()
        launch().also { settle() }
        assertEquals(2, dialogs.size)
        // JSON without its closing brace gives null instead of an exception.
        assertNull(AppUpdateMetadata.fromJson("{\"version_name\":\"2.2.0\",\"version_code\":27"))
    }
}
