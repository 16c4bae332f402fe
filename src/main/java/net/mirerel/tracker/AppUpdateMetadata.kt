/*
 * Turns raw update JSON into AppUpdateMetadata, or null if parsing throws or required fields are
 * unusable.
 */
package net.mirerel.tracker

import org.json.JSONObject

data class AppUpdateMetadata(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val apkSize: Long,
) {
    companion object {
        fun fromJson(raw: String): AppUpdateMetadata? {
            return runCatching {
                val json = JSONObject(raw)
                AppUpdateMetadata(
                    versionName = json.optString("version_name").trim(),
                    versionCode = json.optInt("version_code"),
                    apkUrl = json.optString("apk_url").trim(),
                    apkSize = json.optLong("apk_size"),
                )
            }.getOrNull()?.takeIf {
                // optInt and optString yield 0 and empty for missing keys, so this check rejects
                // them; apkSize may stay 0.
                it.versionCode > 0 && it.versionName.isNotEmpty() && it.apkUrl.isNotEmpty()
            }
        }
    }
}
