// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the real one needs Google Play
// services. The host hands a new token or a message to the service by calling it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
