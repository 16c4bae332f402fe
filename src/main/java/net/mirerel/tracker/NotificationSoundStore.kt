package net.mirerel.tracker

import android.content.Context
import java.io.File

/**
 * Earlier versions copied the chosen alert sound into the app's own storage. The channel now plays
 * the picked sound's URI, so those copies are only removed.
 */
object NotificationSoundStore {
    private const val LEGACY_DIR = "notification_sounds"

    /** Deleting a folder that is already gone does nothing, so this can run on every start. */
    fun clearLegacyCopies(context: Context) {
        File(context.filesDir, LEGACY_DIR).deleteRecursively()
    }
}
