package com.zenvilix.honufondailer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Received SIP texts, kept as a SnapshotStore list of `{peer, body, outgoing, timestamp}`, and
 * their message notifications (one per peer, in NotificationHelper's message id range).
 */
object SipMessageStore {
    private const val KEY = "sip_messages"
    private const val CHANNEL_ID = "zenvilix_sip_messages"

    @Synchronized
    fun append(context: Context?, msg: SipEngine.SipTextMessage) {
        val ctx = context ?: return
        val row = JSONObject().put("peer", msg.peer).put("body", msg.body)
            .put("outgoing", msg.outgoing).put("timestamp", msg.timestamp)
        SnapshotStore.saveObjects(ctx, KEY, SnapshotStore.loadObjects(ctx, KEY) + row)
    }

    fun postNotification(context: Context, peer: String, body: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "SIP Messages", NotificationManager.IMPORTANCE_HIGH)
        )
        val intent = Intent(context, ConversationActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("address", peer)
        }
        val pi = PendingIntent.getActivity(
            context, peer.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(peer)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()
        nm.notify(NotificationHelper.MESSAGE_ID_BASE + Math.floorMod(peer.hashCode(), 1000), notification)
    }
}
