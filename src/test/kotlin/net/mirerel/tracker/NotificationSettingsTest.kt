/*
 * Tests NotificationSettingsActivity against Robolectric's NotificationManager. The switches must
 * persist to NotificationPrefs and shape the single alert channel. A picker result must flow into
 * the channel sound, the prefs and the summary. The default button must restore the system
 * notification sound. Opening the screen must also delete the old folder of sound copies.
 */
package net.mirerel.tracker

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class NotificationSettingsTest : HostTest() {
    /**
     * single() also checks that exactly one channel exists after every change.
     */
    private val channel get() = app.getSystemService(NotificationManager::class.java).notificationChannels.single()

    private fun open() = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()

    private fun NotificationSettingsActivity.switches() =
        listOf(R.id.switchNotificationsEnabled, R.id.switchVibrate, R.id.switchHighPriority)
            .map { findViewById<MaterialSwitch>(it) }

    @Test
    fun switchesSaveTheSettingsAndShapeTheChannel() {
        val switches = open().switches()
        // On a fresh install, all three switches are on, which gives a high-importance channel
        // that vibrates.
        assertTrue(switches.all { it.isChecked })
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldVibrate())

        // Each click turns a switch off and runs its listener, so the channel is rebuilt three
        // times.
        switches.forEach { it.performClick() }
        val prefs = NotificationPrefs(app)
        assertFalse(prefs.notificationsEnabled || prefs.vibrateEnabled || prefs.highPriority)
        // With high priority off, the channel's importance drops to IMPORTANCE_DEFAULT.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        assertFalse(channel.shouldVibrate())
        // A newly opened screen reads the stored values back.
        assertTrue(open().switches().none { it.isChecked })
    }

    @Test
    fun chosenSoundIsSavedShownAndReset() {
        val legacy = File(app.filesDir, "notification_sounds").apply { mkdirs() }
        File(legacy, "alert.ogg").writeText("copy")
        val activity = open()
        assertFalse(legacy.exists())
        val summary = { activity.findViewById<TextView>(R.id.soundSummary).text.toString() }
        assertEquals(activity.getString(R.string.default_sound), summary())

        activity.findViewById<View>(R.id.buttonChooseSound).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))
        val chosen = Uri.parse("content://media/internal/audio/media/42")
        // Registering the URI with ShadowMediaPlayer lets the ringtone lookup in the result
        // callback resolve it. The test then expects the title "42".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chosen), ShadowMediaPlayer.MediaInfo())
        // This plays the picker's side: it returns RESULT_OK with the picked URI, as the system
        // picker would.
        shadowOf(activity).receiveResult(
            picker,
            Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen),
        )
        assertEquals(chosen, channel.sound)
        assertEquals("42", NotificationPrefs(app).soundTitle())
        assertEquals("42", summary())

        activity.findViewById<View>(R.id.buttonDefaultSound).performClick()
        assertEquals(activity.getString(R.string.default_sound), summary())
        // After the reset, the summary falls back to the default_sound string and the channel
        // plays the system default notification sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.sound)
    }
}
