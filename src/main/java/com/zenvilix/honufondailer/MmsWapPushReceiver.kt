/*
 * Filters WAP push deliveries down to MMS ones, parses the PDU off the main thread, and hands an
 * M-Notification.ind to MmsDownloader.handleNotification. onReceive runs the cheap checks
 * synchronously. A worker thread then parses and dispatches, while goAsync keeps the broadcast
 * open until that thread calls finish.
 */
package com.zenvilix.honufondailer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.google.android.mms.pdu_alt.NotificationInd
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser

/**
 * Receives incoming MMS WAP push notifications (M-Notification.ind)
 * delivered as android.provider.Telephony.WAP_PUSH_DELIVER with mime type
 * application/vnd.wap.mms-message, and hands them to MmsDownloader.
 */
class MmsWapPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("ZenviLix", "WAP push received: action=${intent.action} type=${intent.type}")
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) {
            Log.w("ZenviLix", "Ignoring WAP push -- unexpected action ${intent.action}")
            return
        }
        if (!"application/vnd.wap.mms-message".equals(intent.type, ignoreCase = true)) {
            Log.w("ZenviLix", "Ignoring WAP push -- type ${intent.type} != application/vnd.wap.mms-message")
            return
        }
        // Without the raw PDU bytes there is nothing to parse, so the method returns before
        // starting any work.
        val data = intent.getByteArrayExtra("data") ?: run {
            Log.w("ZenviLix", "WAP_PUSH_DELIVER had no PDU bytes")
            return
        }

        // The finally block finishes the pending result whether processing succeeds or throws.
        val pendingResult = goAsync()
        Thread {
            try {
                processNotification(context, data)
            } catch (e: Exception) {
                Log.e("ZenviLix", "MMS notification processing failed: ${e.message}", e)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    private fun processNotification(context: Context, data: ByteArray) {
        // A parse exception becomes null instead of propagating. A malformed push is therefore
        // logged here and again by the else branch below.
        val pdu = try {
            PduParser(data, true).parse()
        } catch (e: Exception) {
            Log.e("ZenviLix", "Failed to parse M-Notification.ind: ${e.message}")
            null
        }
        // When pdu is null the safe call yields null, which never equals the notification type, so
        // the code falls to the else branch.
        if (pdu?.messageType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            // The cast relies on this message type only ever being produced as a NotificationInd.
            MmsDownloader.handleNotification(context, pdu as NotificationInd)
        } else {
            Log.w("ZenviLix", "WAP push wasn't a M-Notification.ind (messageType=${pdu?.messageType})")
        }
    }
}
