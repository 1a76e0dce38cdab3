package com.zenvilix.honufondailer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the SIP stack up: on every start it posts its ongoing notification,
 * starts [SipEngine] and registers the stored SIP account.
 */
class SipKeepAliveService : Service() {

    companion object {
        private const val CHANNEL_ID = "zenvilix_sip"
        private const val NOTIFICATION_ID = 1002

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, SipKeepAliveService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(NotificationChannel(
            CHANNEL_ID,
            "SIP Connection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps the SIP connection alive"
            setShowBadge(false)
        })
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("ZenviLix")
            .setContentText("SIP connected")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        // The foreground service type (phoneCall) comes from the manifest.
        startForeground(NOTIFICATION_ID, notification)
        // Both calls queue on the SIP thread, so the engine starts before the account registers.
        SipEngine.start()
        SipAccount.connectIfConfigured(this)
        return START_STICKY
    }
}
