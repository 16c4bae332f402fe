/*
 * Checks a remote metadata endpoint from the activity's lifecycle scope and offers an update only
 * when the server's version code is strictly newer than the build's and that version has not been
 * dismissed. Confirming the offer downloads the APK into the cache directory on the IO dispatcher
 * while a non-cancelable dialog shows the percentage done. The downloaded archive's package name
 * and signing certificates are then compared with the installed app before the file is handed to
 * the system installer through a FileProvider URI. If install permission is missing, the metadata
 * is parked in pendingMetadata and the user is sent to the unknown-sources settings screen, and
 * the activity must call onResumeAfterSettings on return to continue. Choosing "later" stores the
 * version code in private shared preferences.
 */
package net.mirerel.tracker

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the update metadata endpoint on app launch.
 */
class AppUpdateHelper(
    private val activity: AppCompatActivity,
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * Holds only the dismissed version code, which wasDismissed reads and dismissUntilNewer
     * writes.
     */
    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Set only while the user is in the install-permission settings screen, and consumed once by
     * onResumeAfterSettings.
     */
    private var pendingMetadata: AppUpdateMetadata? = null
    /**
     * At most one progress dialog is tracked, because showProgressDialog dismisses any previous
     * one first.
     */
    private var progressDialog: AlertDialog? = null

    companion object {
        private const val PREFS_NAME = "tracker_app_update_prefs"
        private const val KEY_DISMISSED_VERSION_CODE = "dismissed_version_code"

        /**
         * One client serves both the metadata request and the APK download, so the 120-second read
         * timeout also bounds each read of the APK stream.
         */
        private fun defaultClient(): OkHttpClient =
            OkHttpClient
                .Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
    }

    /** Checks for an update and shows a dialog if needed. */
    fun checkOnLaunch() {
        // The coroutine is tied to the activity's lifecycle, and any failed fetch yields null,
        // which ends the check without showing anything.
        activity.lifecycleScope.launch {
            val meta = fetchMetadata() ?: return@launch
            // If server version is not strictly newer, no update needed
            if (meta.versionCode <= currentVersionCode()) {
                return@launch
            }
            // If user already dismissed this version, skip
            if (wasDismissed(meta.versionCode)) {
                return@launch
            }
            showUpdateDialog(meta)
        }
    }

    private suspend fun fetchMetadata(): AppUpdateMetadata? =
        withContext(Dispatchers.IO) {
            // Network, I/O and parsing exceptions all become null through getOrNull.
            runCatching {
                val request =
                    Request
                        .Builder()
                        .url(TrackerConfig.BASE_URL + TrackerConfig.APP_METADATA_PATH)
                        .header("Cache-Control", "no-cache")
                        .get()
                        .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    // A missing body is passed to fromJson as an empty string, and an exception
                    // thrown by fromJson also ends as null.
                    AppUpdateMetadata.fromJson(response.body?.string().orEmpty())
                }
            }.getOrNull()
        }

    /**
     * Because the dialog is not cancelable, back or an outside tap cannot close it, so the user
     * must choose either update or later.
     */
    private fun showUpdateDialog(metadata: AppUpdateMetadata) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(
                activity.getString(
                    R.string.app_update_message,
                    metadata.versionName,
                    currentVersionLabel(),
                ),
            ).setPositiveButton(R.string.app_update_confirm) { _, _ ->
                beginUpdate(metadata)
            }.setNegativeButton(R.string.app_update_later) { _, _ ->
                dismissUntilNewer(metadata.versionCode)
            }.setCancelable(false)
            .show()
    }

    /**
     * A blank build version name is shown as "?".
     */
    private fun currentVersionLabel(): String = BuildConfig.VERSION_NAME.ifBlank { "?" }

    // ── APK download + install ───────────────────────────────────────────────

    private fun beginUpdate(meta: AppUpdateMetadata) {
        if (!canInstallPackages()) {
            // Kept so the update can resume once the user comes back from Settings.
            pendingMetadata = meta
            val intent =
                Intent(
                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:${activity.packageName}"),
                )
            activity.startActivity(intent)
            return
        }
        downloadAndInstall(meta)
    }

    /** Continues a pending update after returning from Settings. */
    fun onResumeAfterSettings() {
        // The pending update is cleared before the permission check, so if permission is still
        // denied it is dropped until the next launch check.
        val meta = pendingMetadata ?: return
        pendingMetadata = null
        if (!canInstallPackages()) return
        downloadAndInstall(meta)
    }

    private fun canInstallPackages(): Boolean = activity.packageManager.canRequestPackageInstalls()

    private fun downloadAndInstall(metadata: AppUpdateMetadata) {
        // The dialog is shown and hidden on the main thread, and the download and signer check run
        // on IO in between. The dialog is hidden before either installing or showing the error.
        activity.lifecycleScope.launch {
            showProgressDialog()
            val file =
                withContext(Dispatchers.IO) {
                    // An archive that fails the signer check is deleted, so the same failed path
                    // produces the error dialog.
                    downloadApk(metadata.apkUrl, metadata.apkSize)?.let { apk ->
                        if (matchesInstalledSigner(apk)) {
                            apk
                        } else {
                            apk.delete()
                            null
                        }
                    }
                }
            hideProgressDialog()
            if (file != null) {
                installApk(file)
            } else {
                showError(activity.getString(R.string.app_update_download_failed))
            }
        }
    }

    private suspend fun downloadApk(
        url: String,
        expectedSize: Long,
    ): File? =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).get().build()
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val body = response.body ?: return@withContext null
                    // If the server sends Content-Length 0 or -1, the metadata size is used for
                    // progress instead.
                    val announcedSize = if (body.contentLength() > 0) body.contentLength() else expectedSize
                    // -1 marks an unknown total, in which case progress updates are skipped.
                    val totalBytes = announcedSize.takeIf { it > 0 } ?: -1
                    // The file name is fixed, so each download overwrites the previous file in the
                    // cache.
                    val destFile = File(activity.cacheDir, "TrackerControl-update.apk")
                    var bytesRead: Long = 0

                    body.byteStream().use { input ->
                        destFile.outputStream().use { output ->
                            val buffer = ByteArray(8 * 1024)
                            var read: Int
                            while (input.read(buffer).also { read = it } != -1) {
                                output.write(buffer, 0, read)
                                bytesRead += read
                                if (totalBytes > 0) {
                                    // For example, 4,194,304 of 8,388,608 bytes gives 50. If more
                                    // bytes arrive than announced, 110 would be capped to 100.
                                    val pct = (bytesRead * 100 / totalBytes).toInt().coerceIn(0, 100)
                                    // The dialog must be updated on the main thread, which costs
                                    // one dispatcher switch per 8 KiB buffer read.
                                    withContext(Dispatchers.Main) {
                                        progressDialog?.setMessage(
                                            activity.getString(R.string.app_update_downloading, pct),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    destFile
                }
            } catch (e: IOException) {
                // Only IOException is turned into null here, and a partly written file stays in
                // the cache until the next download overwrites it.
                return@withContext null
            }
        }

    /**
     * A match needs the same package name and identical signer sets, and any exception counts as
     * no match.
     */
    private fun matchesInstalledSigner(apkFile: File): Boolean =
        runCatching {
            val pm = activity.packageManager
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES) ?: return@runCatching false
            if (archive.packageName != activity.packageName) return@runCatching false
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val expected = installed.signatures?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            val actual = archive.signatures?.toSet().orEmpty()
            // If the installed app reports no signatures, the expected set is empty and nothing
            // ever matches.
            expected.isNotEmpty() && expected == actual
        }.getOrDefault(false)

    private fun installApk(apkFile: File) {
        // getUriForFile throws IllegalArgumentException when the cache file is not covered by the
        // paths configured for this authority.
        val uri: Uri =
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile,
            )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // Without the read grant, the installer could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }

    // ── Progress UI ──────────────────────────────────────────────────────────

    private fun showProgressDialog() {
        // Dismissing any earlier dialog first stops a second dialog from being left on screen
        // untracked.
        hideProgressDialog()
        progressDialog =
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.app_update_title)
                .setMessage(activity.getString(R.string.app_update_downloading, 0))
                .setCancelable(false)
                .create()
        progressDialog?.show()
    }

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showError(message: String) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // ── State ────────────────────────────────────────────────────────────────

    private fun dismissUntilNewer(versionCode: Int) {
        // apply() writes asynchronously. A later "later" choice replaces the stored code, even a
        // higher one.
        prefs.edit().putInt(KEY_DISMISSED_VERSION_CODE, versionCode).apply()
    }

    /**
     * The default of 0 means nothing counts as dismissed unless the server's code is 0 or less.
     */
    private fun wasDismissed(serverVersionCode: Int): Boolean = prefs.getInt(KEY_DISMISSED_VERSION_CODE, 0) >= serverVersionCode

    /**
     * This is the version code compiled into this build and is compared with the server's code.
     */
    private fun currentVersionCode(): Int = BuildConfig.VERSION_CODE
}
