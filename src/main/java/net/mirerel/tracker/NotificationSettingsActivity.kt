/*
 * Lets the user change alert preferences and applies each change to the alert channel straight
 * away. Each switch writes its value to NotificationPrefs, and then applySettings rebuilds the
 * channel through NotificationHelper.ensureChannel and refreshes the sound summary. The sound
 * button opens the system ringtone picker, starting on the current sound; its result saves the
 * picked URI and title. onCreate must set prefs before any listener or picker result reads it.
 */
package net.mirerel.tracker

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import net.mirerel.tracker.databinding.ActivityNotificationSettingsBinding

/** The alert settings: on/off, vibration, priority and sound, each applied to the alert channel. */
class NotificationSettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNotificationSettingsBinding
    private lateinit var prefs: NotificationPrefs

    /**
     * The launcher is registered as a field initializer, so registration happens while the
     * activity is built and before it is started, as the Activity Result API requires.
     */
    private val soundPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.let {
                // IntentCompat reads the picked URI with a type check, and this works on old and
                // new API levels alike.
                IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            }
            // A cancelled picker, or a result whose picked URI is null, returns here and changes
            // neither the prefs nor the channel.
            if (result.resultCode != RESULT_OK || uri == null) return@registerForActivityResult
            // getRingtone can return null, and then the title saved is null. Any exception from
            // the lookup or the save shows a toast instead of crashing, and applySettings still
            // runs so the screen shows whatever the prefs now hold.
            runCatching {
                prefs.saveCustomSound(uri, RingtoneManager.getRingtone(this, uri)?.getTitle(this))
            }.onFailure {
                Toast.makeText(this, R.string.sound_save_failed, Toast.LENGTH_LONG).show()
            }
            applySettings()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = NotificationPrefs(this)

        // The switches are set before their listeners are attached, so restoring the stored values
        // neither writes prefs nor rebuilds the channel.
        binding.switchNotificationsEnabled.isChecked = prefs.notificationsEnabled
        binding.switchVibrate.isChecked = prefs.vibrateEnabled
        binding.switchHighPriority.isChecked = prefs.highPriority
        binding.switchNotificationsEnabled.setOnCheckedChangeListener { _, checked ->
            prefs.notificationsEnabled = checked
            applySettings()
        }
        binding.switchVibrate.setOnCheckedChangeListener { _, checked ->
            prefs.vibrateEnabled = checked
            applySettings()
        }
        binding.switchHighPriority.setOnCheckedChangeListener { _, checked ->
            prefs.highPriority = checked
            applySettings()
        }
        binding.buttonChooseSound.setOnClickListener {
            soundPicker.launch(
                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, prefs.previewSoundUri())
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound)),
            )
        }
        binding.buttonDefaultSound.setOnClickListener {
            prefs.useDefaultSound()
            applySettings()
        }
        // Running applySettings on open makes the channel match the stored prefs before any alert
        // arrives, even if the user changes nothing.
        applySettings()
    }

    private fun applySettings() {
        NotificationHelper.ensureChannel(this, prefs)
        // When no custom title is stored, the summary shows the default_sound string.
        binding.soundSummary.text = prefs.soundTitle() ?: getString(R.string.default_sound)
    }
}
