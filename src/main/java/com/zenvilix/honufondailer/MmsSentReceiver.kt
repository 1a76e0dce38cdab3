package com.zenvilix.honufondailer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.File

/**
 * `sendMultimediaMessage`'s "sent" `PendingIntent` lands here.
 *
 * Logs the platform's result code (`RESULT_OK` = success) and deletes the
 * temporary PDU file [MmsSender.send] wrote for this send.
 */
class MmsSentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // resultCode is the code the platform sent with the "sent" PendingIntent.
            if (resultCode == Activity.RESULT_OK) {
                Log.i("ZenviLix", "MMS send reported OK by the platform")
            } else {
                Log.w("ZenviLix", "MMS send reported failure, resultCode=$resultCode")
            }
            // The PDU file is deleted on both success and failure. If the extra is missing,
            // nothing is deleted.
            intent.getStringExtra(EXTRA_PDU_PATH)?.let { File(it).delete() }
        } catch (e: Exception) {
            Log.e("ZenviLix", "MMS sent-callback handling failed", e)
        }
    }

    companion object {
        const val EXTRA_PDU_PATH = "pduPath"
    }
}
