// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real one needs Google Play services
// and Google's servers, which this host lacks. Only the members that the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This install's push token: made once, then the same on every call. */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()
        private val installToken = UUID.randomUUID().toString()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
