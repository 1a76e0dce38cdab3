package com.zenvilix.honufondailer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Receives SMS when ZenviLix Dialer is the default SMS app (SMS_DELIVER
 * broadcast): writes the message into `Telephony.Sms.Inbox`, signals
 * [lastMessageAt] and posts a heads-up notification.
 */
class SmsDeliverReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // SMS_DELIVER is only sent to the default SMS app; any other action is ignored.
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return

        // A long message arrives as several parts; sender and timestamp come from the first part.
        // With no sender, nothing is stored, signalled or notified.
        val address = messages[0].originatingAddress ?: return
        // Parts are joined in arrival order, and a part with a null body adds nothing.
        val body = messages.joinToString(separator = "") { it.messageBody ?: "" }
        val timestampMillis = messages[0].timestampMillis

        // As the default SMS app we own the inbox write; a failure here still
        // lets the notification go out.
        try {
            // If the thread lookup fails, the row is still inserted, just without thread_id.
            val threadId = try {
                Telephony.Threads.getOrCreateThreadId(context, address)
            } catch (e: Exception) {
                Log.e("ZenviLix", "getOrCreateThreadId failed for incoming from $address", e)
                null
            }
            val values = ContentValues().apply {
                threadId?.let { put("thread_id", it) }
                put("address", address)
                put("body", body)
                put("date", timestampMillis)
                // Stored as unread and unseen, in the inbox.
                put("read", 0)
                put("seen", 0)
                put("type", Telephony.Sms.MESSAGE_TYPE_INBOX)
            }
            context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
        } catch (e: Exception) {
            Log.e("ZenviLix", "Incoming SMS provider insert failed", e)
        }

        // The signal and notification run even when the insert above failed. StateFlow emits only
        // on change, so a repeat of the same timestamp does not re-notify collectors.
        _lastMessageAt.value = timestampMillis
        notifyNewMessage(context, address, body)
    }

    internal fun notifyNewMessage(context: Context, address: String, body: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Text Messages",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "New incoming text messages"
            // Explicit default notification sound; IMPORTANCE_HIGH makes it heads-up.
            setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
        }
        // Calling this on every message is harmless, but for an existing channel the sound and
        // importance set above are not changed by this call.
        nm.createNotificationChannel(channel)

        val contactName = lookupContactName(context, address)
        val title = contactName ?: address
        // One notification per sender, with ids 2000..2999 from the hash modulo 1000. A hash
        // of 1005 gives 2005. Two senders with equal hashes modulo 1000 replace each other's
        // notification.
        val notifId = notificationId(address)

        val intent = Intent(context, ConversationActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("address", address)
        }
        // The request code keeps a separate PendingIntent per sender. UPDATE_CURRENT refreshes the
        // extras of an existing one.
        val pi = PendingIntent.getActivity(
            context,
            address.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            // Launcher badge: unread count, at least 1 for this message.
            .setNumber(BadgeCounts.unreadMessageCount(context).coerceAtLeast(1))
            .setBadgeIconType(Notification.BADGE_ICON_SMALL)
            .build()
        nm.notify(notifId, notification)
        // Badges are refreshed after posting so they include this message.
        BadgeCounts.refreshAll(context)
    }

    /**
     * Returns null when the query returns no cursor or no contact matches the number.
     */
    private fun lookupContactName(context: Context, number: String): String? {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return context.contentResolver.query(
            uri,
            arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) null
            else cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME))
        }
    }

    companion object {
        private const val CHANNEL_ID = "zenvilix_sms"
        private const val NOTIFICATION_ID_BASE = NotificationHelper.MESSAGE_ID_BASE

        /** The id of [address]'s message notification, which ConversationActivity clears. */
        fun notificationId(address: String) = NOTIFICATION_ID_BASE + Math.floorMod(address.hashCode(), 1000)

        /** Posts the incoming-message notification without going through [onReceive]. */
        fun postIncomingMessageNotification(context: Context, address: String, body: String) {
            // A fresh instance works because notifyNewMessage uses no instance state.
            SmsDeliverReceiver().notifyNewMessage(context, address, body)
        }

        // In-app live-update signal: holds the timestamp of the latest
        // incoming message so open views can refresh when it changes.
        private val _lastMessageAt = MutableStateFlow(0L)
        val lastMessageAt: StateFlow<Long> = _lastMessageAt

        /**
         * Defaults to now, for callers that have no message timestamp.
         */
        fun signalMessageArrived(timestamp: Long = System.currentTimeMillis()) {
            _lastMessageAt.value = timestamp
        }
    }
}
