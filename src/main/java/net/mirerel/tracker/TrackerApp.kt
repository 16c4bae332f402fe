/*
 * Gives the process one lazily built CredentialStore and SessionManager, which from() reaches
 * through any Context's application context.
 */
package net.mirerel.tracker

import android.app.Application
import android.content.Context

class TrackerApp : Application() {
    val credentialStore: CredentialStore by lazy { CredentialStore(this) }
    val sessionManager: SessionManager by lazy { SessionManager() }

    companion object {
        fun from(context: Context): TrackerApp = context.applicationContext as TrackerApp
    }
}
