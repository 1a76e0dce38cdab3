package com.zenvilix.honufondailer

import android.content.Context
import org.json.JSONObject

/**
 * Received SIP texts, kept as a SnapshotStore list of `{peer, body, outgoing, timestamp}`, and
 * their message notifications.
 */
object SipMessageStore {
    private const val KEY = "sip_messages"

    @Synchronized
    fun append(context: Context?, msg: SipEngine.SipTextMessage) {
        val ctx = context ?: return
        val row = JSONObject().put("peer", msg.peer).put("body", msg.body)
            .put("outgoing", msg.outgoing).put("timestamp", msg.timestamp)
        SnapshotStore.saveObjects(ctx, KEY, SnapshotStore.loadObjects(ctx, KEY) + row)
    }

    /** The same message notification as an incoming SMS: it opens the peer's conversation. */
    fun postNotification(context: Context, peer: String, body: String) =
        SmsDeliverReceiver.postIncomingMessageNotification(context, peer, body)
}
