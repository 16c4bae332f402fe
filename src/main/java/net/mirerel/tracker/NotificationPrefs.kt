/*
 * Stores the alert preferences in a private SharedPreferences file: enabled, vibrate and
 * high-priority toggles, plus an optional custom sound URI and title. NotificationHelper reads
 * these and also writes its channel keys to the same file through PREFS_NAME. Every construction
 * calls NotificationSoundStore.clearLegacyCopies and removes a custom-sound flag that has no URI
 * with it. All three toggles default to true when never set.
 */
package net.mirerel.tracker

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

/** Stores notification preferences for tracker alerts. */
class NotificationPrefs(context: Context) {
    /**
     * The application context is used so this object never holds on to an Activity.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        NotificationSoundStore.clearLegacyCopies(appContext)
        migrateBrokenFileOnlyCustomSound()
    }

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    var vibrateEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRATE, true)
        set(value) = prefs.edit().putBoolean(KEY_VIBRATE, value).apply()

    var highPriority: Boolean
        get() = prefs.getBoolean(KEY_HIGH_PRIORITY, true)
        set(value) = prefs.edit().putBoolean(KEY_HIGH_PRIORITY, value).apply()

    /**
     * Whitespace-only values count as no sound, the same check soundUri uses, so the two always
     * agree.
     */
    fun hasCustomSound(): Boolean = prefs.getString(KEY_SOUND_URI, null)?.trim().orEmpty().isNotEmpty()

    /** Resolves the stored alert sound URI, falling back to the default notification sound. */
    fun soundUri(): Uri {
        // Example: a stored "  " trims to empty and falls back to the system default notification
        // sound.
        val uriString = prefs.getString(KEY_SOUND_URI, null)?.trim().orEmpty()
        if (uriString.isNotEmpty()) {
            return Uri.parse(uriString)
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    /**
     * A null title saved by saveCustomSound is stored as "", which reads back here as null.
     */
    fun soundTitle(): String? =
        prefs.getString(KEY_SOUND_TITLE, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Currently the same URI as soundUri.
     */
    fun previewSoundUri(): Uri = soundUri()

    /**
     * The URI is stored as its string form. Changing it gives a new channel config key in
     * NotificationHelper.
     */
    fun saveCustomSound(uri: Uri, title: String?) {
        prefs.edit()
            .putString(KEY_SOUND_URI, uri.toString())
            .putString(KEY_SOUND_TITLE, title?.trim().orEmpty())
            .apply()
    }

    fun useDefaultSound() {
        // Also removes the custom-sound flag, so the init-time cleanup has nothing left to remove.
        prefs.edit()
            .remove(KEY_SOUND_URI)
            .remove(KEY_SOUND_TITLE)
            .remove(KEY_CUSTOM_SOUND)
            .apply()
    }

    /** Removes the custom-sound flag when no sound URI is stored alongside it. */
    private fun migrateBrokenFileOnlyCustomSound() {
        if (prefs.getBoolean(KEY_CUSTOM_SOUND, false) && !hasCustomSound()) {
            prefs.edit().remove(KEY_CUSTOM_SOUND).apply()
        }
    }

    companion object {
        /**
         * Shared with NotificationHelper, which keeps its channel keys in this same file.
         */
        const val PREFS_NAME = "tracker_notification_prefs"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_VIBRATE = "vibrate"
        private const val KEY_HIGH_PRIORITY = "high_priority"
        private const val KEY_CUSTOM_SOUND = "custom_sound"
        private const val KEY_SOUND_URI = "sound_uri"
        private const val KEY_SOUND_TITLE = "sound_title"
    }
}
