package com.zenvilix.honufondailer

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Entry point for push messages and token rotation.
 */
class WakeService : FirebaseMessagingService() {

    /** Re-subscribes the keepalive on every token rotation. */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Keepalive.subscribe()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Only data messages with action "wake" do anything; all others are ignored.
        if (message.data["action"] != "wake") return

        // A wake push restarts the keepalive foreground service so the SIP
        // stack stays up.
        CrashReporter.log("SIP", "wake push received, restarting keepalive service")
        SipKeepAliveService.start(applicationContext)
    }
}
