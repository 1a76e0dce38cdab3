/*
 * Sends a text through the platform SmsManager, then writes it into the SMS provider's sent box so
 * it shows in the thread. The send runs first, so a send that throws skips the record, while a
 * failed record is only logged.
 */
package com.zenvilix.honufondailer

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log

object SmsSender {
    fun send(context: Context, address: String, body: String) {
        val smsManager = context.getSystemService(SmsManager::class.java)!!
        // divideMessage splits a long body into parts, sent as one multipart message with no sent
        // or delivery callbacks.
        val parts = smsManager.divideMessage(body)
        smsManager.sendMultipartTextMessage(address, null, parts, null, null)

        // Record the sent message in the provider so it shows in the thread.
        try {
            // If the thread lookup fails, thread_id is left unset rather than dropping the insert.
            val threadId = try {
                Telephony.Threads.getOrCreateThreadId(context, address)
            } catch (e: Exception) {
                Log.e("ZenviLix", "getOrCreateThreadId failed for $address", e)
                null
            }
            val values = ContentValues().apply {
                threadId?.let { put("thread_id", it) }
                put("address", address)
                put("body", body)
                // The stored date is when the row is written, not when the carrier accepts the
                // message.
                put("date", System.currentTimeMillis())
                put("read", 1)
                // Already read, in the sent box.
                put("type", Telephony.Sms.MESSAGE_TYPE_SENT)
            }
            context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, values)
        } catch (e: Exception) {
            Log.w("ZenviLix", "Sent-message insert failed -- won't appear in local thread history: ${e.message}")
        }
    }
}
