/*
 * Posts tracker alerts as local notifications on a channel built from the current
 * NotificationPrefs. A channel's sound and vibration can't be changed once it exists.
 * ensureChannel therefore makes the channel id from a string of the sound, vibration and priority
 * settings, and replaces the channel whenever that string changes. The active id and its config
 * string are stored in the same SharedPreferences file that NotificationPrefs uses.
 * showTrackerAlert runs ensureChannel (via activeChannelId) before each alert. It then builds a
 * tap intent to MainActivity that carries the maps URL and IMEI.
 */
package net.mirerel.tracker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Local device notifications for tracker alerts. */
object NotificationHelper {
    /**
     * Intent extra keys used when opening MainActivity from an alert.
     */
    const val EXTRA_MAPS_URL = "extra_maps_url"
    const val EXTRA_IMEI = "extra_imei"

    /**
     * Fixed-id channel that is removed on every ensureChannel call, so only the per-config
     * channels remain.
     */
    private const val LEGACY_CHANNEL_ID = "tracker_alerts"
    private const val CHANNEL_NAME = "Tracker alerts"
    private const val NOTIFICATION_ID_BASE = 4000

    private val alertAudioAttributes: AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /**
     * Keys kept in NotificationPrefs.PREFS_NAME that record the last created channel's config
     * string and id.
     */
    private const val KEY_CHANNEL_CONFIG = "channel_config"
    private const val KEY_ACTIVE_CHANNEL_ID = "active_channel_id"

    fun ensureChannel(context: Context, prefs: NotificationPrefs) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)

        val configKey = channelConfigKey(prefs)
        val desiredChannelId = channelIdFor(configKey)
        val storedPrefs = context.getSharedPreferences(NotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        val previousActiveId = storedPrefs.getString(KEY_ACTIVE_CHANNEL_ID, null)
        // Settings changed since the last call, so the channel for the old config is removed.
        if (!previousActiveId.isNullOrBlank() && previousActiveId != desiredChannelId) {
            manager.deleteNotificationChannel(previousActiveId)
        }

        // Skips rebuilding only when the channel still exists and was built from this exact
        // config. This also covers two configs whose ids collide through the hash.
        if (manager.getNotificationChannel(desiredChannelId) != null &&
            storedPrefs.getString(KEY_CHANNEL_CONFIG, null) == configKey
        ) {
            return
        }

        // An existing channel keeps its old sound and vibration on re-create, so it is deleted
        // first.
        manager.deleteNotificationChannel(desiredChannelId)

        val importance = if (prefs.highPriority) {
            NotificationManager.IMPORTANCE_HIGH
        } else {
            NotificationManager.IMPORTANCE_DEFAULT
        }
        val soundUri = prefs.soundUri()
        val channel = NotificationChannel(desiredChannelId, CHANNEL_NAME, importance).apply {
            description = "Alerts from your GPS trackers"
            enableVibration(prefs.vibrateEnabled)
            if (prefs.vibrateEnabled) {
                // 0 ms delay, 250 ms on, 120 ms off, 250 ms on. The builder uses the same pattern
                // for older devices.
                vibrationPattern = longArrayOf(0, 250, 120, 250)
            }
            setSound(soundUri, alertAudioAttributes)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
        // apply() updates the in-memory values at once, so activeChannelId reads the new id right
        // after this returns.
        storedPrefs.edit()
            .putString(KEY_CHANNEL_CONFIG, configKey)
            .putString(KEY_ACTIVE_CHANNEL_ID, desiredChannelId)
            .apply()
    }

    private fun channelConfigKey(prefs: NotificationPrefs): String =
        "${prefs.soundUri()}|${prefs.vibrateEnabled}|${prefs.highPriority}"

    /**
     * Masking with Int.MAX_VALUE clears the sign bit, so the id never contains a minus sign.
     */
    private fun channelIdFor(configKey: String): String =
        "tracker_alerts_${configKey.hashCode() and Int.MAX_VALUE}"

    /**
     * Rebuilds the channel if needed, then returns the stored id. It recomputes the id only if
     * none was stored, for example when the NotificationManager was unavailable.
     */
    private fun activeChannelId(context: Context, prefs: NotificationPrefs): String {
        ensureChannel(context, prefs)
        return context.getSharedPreferences(NotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ACTIVE_CHANNEL_ID, null)
            ?: channelIdFor(channelConfigKey(prefs))
    }

    fun showTrackerAlert(
        context: Context,
        prefs: NotificationPrefs,
        title: String,
        body: String,
        mapsUrl: String?,
        imei: String?
    ) {
        // When alerts are off, nothing is posted and the channel is not touched.
        if (!prefs.notificationsEnabled) return

        val channelId = activeChannelId(context, prefs)

        val openApp = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!mapsUrl.isNullOrBlank()) {
                putExtra(EXTRA_MAPS_URL, mapsUrl)
            }
            if (!imei.isNullOrBlank()) {
                putExtra(EXTRA_IMEI, imei)
            }
        }
        // The hash is masked to 0..65535, so ids run from 4000 to 69535. A null IMEI gives 4000. A
        // repeat alert for the same IMEI replaces the earlier one.
        val notificationId = NOTIFICATION_ID_BASE + (imei?.hashCode() ?: 0).and(0xffff)
        // The notification id is also the request code, so each IMEI's alert keeps its own
        // PendingIntent and extras; FLAG_UPDATE_CURRENT only refreshes the alert it replaces.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Per-notification priority only matters where channels don't exist; on newer devices the
        // channel importance applies instead.
        val priority = if (prefs.highPriority) {
            NotificationCompat.PRIORITY_HIGH
        } else {
            NotificationCompat.PRIORITY_DEFAULT
        }

        // The collapsed view shows only the trimmed first line of the body, and the expanded style
        // shows all of it. setDefaults(0) turns off the default sound, vibration and light flags.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body.lines().firstOrNull()?.trim().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(priority)
            .setDefaults(0)
        if (prefs.vibrateEnabled) {
            builder.setVibrate(longArrayOf(0, 250, 120, 250))
        }

        // Posting again with an existing id updates that notification instead of adding a new one.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }
}
