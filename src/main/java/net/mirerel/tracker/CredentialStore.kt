/*
 * Persists login credentials, a biometric flag, a session token and the last map selection in
 * encrypted shared preferences, exposing the string values as nullable properties. String setters
 * store an empty string for null and getters turn empty back into null, so null and empty mean the
 * same thing. savedMapPreferences and saveMapPreferences move the four map fields to and from
 * SavedMapPreferences, and the clear methods remove credentials, the session or everything. All
 * writes use apply, so they update memory at once and reach disk asynchronously.
 */
package net.mirerel.tracker

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Holds the tracker login, session token and last map selection. Backed by
 * [EncryptedSharedPreferences] (AES-256-SIV keys, AES-256-GCM values).
 */
class CredentialStore(context: Context) {

    /**
     * The master key and preferences are created in the constructor, so any keystore or decryption
     * failure surfaces when CredentialStore is built.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_USERNAME, value ?: "").apply()

    var password: String?
        get() = prefs.getString(KEY_PASSWORD, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_PASSWORD, value ?: "").apply()

    var biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, false)
        set(value) = prefs.edit().putBoolean(KEY_BIOMETRIC, value).apply()

    var sessionToken: String?
        get() = prefs.getString(KEY_SESSION, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_SESSION, value ?: "").apply()

    // Map preferences
    var lastSelectedImei: String?
        get() = prefs.getString(KEY_LAST_IMEI, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_LAST_IMEI, value ?: "").apply()

    var lastSelectedMode: String?
        get() = prefs.getString(KEY_LAST_MODE, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_LAST_MODE, value ?: "").apply()

    var lastSelectedGroup: String?
        get() = prefs.getString(KEY_LAST_GROUP, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_LAST_GROUP, value ?: "").apply()

    var lastSelectedDate: String?
        get() = prefs.getString(KEY_LAST_DATE, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_LAST_DATE, value ?: "").apply()

    /** The last saved map selection; the mode defaults to [MODE_LIVE]. */
    fun savedMapPreferences(): SavedMapPreferences = SavedMapPreferences(
        imei = lastSelectedImei,
        mode = lastSelectedMode ?: MODE_LIVE,
        group = lastSelectedGroup,
        date = lastSelectedDate,
    )

    fun saveMapPreferences(prefs: SavedMapPreferences) {
        this.lastSelectedImei = prefs.imei
        // A blank mode is stored as live, so saving a SavedMapPreferences with mode " " and
        // reading it back through savedMapPreferences gives mode live.
        this.lastSelectedMode = prefs.mode.ifBlank { MODE_LIVE }
        this.lastSelectedGroup = prefs.group
        this.lastSelectedDate = prefs.date
    }

    /**
     * Both fields must be non-blank; a whitespace-only password passes the getter's empty check
     * but fails here.
     */
    fun hasSavedCredentials(): Boolean = !username.isNullOrBlank() && !password.isNullOrBlank()

    /**
     * Leaves the session token and map selection in place, and removing the biometric key makes
     * biometricEnabled read false again.
     */
    fun clearCredentials() {
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .remove(KEY_BIOMETRIC)
            .apply()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    /**
     * Removes every key in this preferences file, including the session and the map selection.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "tracker_secure_prefs"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_BIOMETRIC = "biometric_enabled"
        private const val KEY_SESSION = "session_token"
        private const val KEY_LAST_IMEI = "last_selected_imei"
        private const val KEY_LAST_MODE = "last_selected_mode"
        private const val KEY_LAST_GROUP = "last_selected_group"
        private const val KEY_LAST_DATE = "last_selected_date"
        /**
         * Public so callers can compare against the default mode that both map methods fall back
         * to.
         */
        const val MODE_LIVE = "live"
    }
}
