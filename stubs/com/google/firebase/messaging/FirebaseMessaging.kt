// Stand-in for Firebase Cloud Messaging (Google's push service, which can't be had here).
// SKELETON ONLY: open under the small-gaps issue.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class FirebaseMessaging {
    fun subscribeToTopic(topic: String) {}
    companion object { @JvmStatic fun getInstance() = FirebaseMessaging() }
}
