/*
 * Runs when a downloaded MMS is reported: it checks the result code and the file path extra, then
 * reads, parses and stores the PDU on a background thread, keeping the broadcast open with goAsync
 * until that thread deletes the file and finishes.
 */
package com.zenvilix.honufondailer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.RetrieveConf
import java.io.File

/**
 * Fires when the system finishes fetching the bytes of an MMS. The PDU
 * is in the file passed via intent extras; we parse it and hand it to
 * MmsDownloader to store.
 */
class MmsDownloadedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val path = intent.getStringExtra("pdu_file")
        Log.i("ZenviLix", "MMS download callback: resultCode=$resultCode file=$path")
        // On failure the method returns before reading or deleting anything, and only the log
        // records it.
        if (resultCode != Activity.RESULT_OK) {
            Log.w(
                "ZenviLix",
                "System MMS download reported failure (resultCode=$resultCode)"
            )
            return
        }
        if (path == null) return
        val file = File(path)
        // goAsync keeps the broadcast open after onReceive returns, so pending.finish() in the
        // finally block must run on every path, including early returns and exceptions.
        val pending = goAsync()
        Thread {
            try {
                val bytes = file.readBytes()
                if (bytes.isEmpty()) {
                    Log.w("ZenviLix", "Downloaded MMS PDU was empty")
                    return@Thread
                }
                val pdu = PduParser(bytes, true).parse()
                // Only a retrieved-message PDU is stored; a null parse result or any other PDU
                // type is logged and dropped.
                if (pdu !is RetrieveConf) {
                    Log.w(
                        "ZenviLix",
                        "Downloaded PDU wasn't a RetrieveConf (${pdu?.javaClass?.simpleName})"
                    )
                    return@Thread
                }
                MmsDownloader.storePdu(context, pdu)
            } catch (e: Exception) {
                Log.e("ZenviLix", "Storing downloaded MMS failed: ${e.message}", e)
            } finally {
                // Deletion errors are swallowed so that pending.finish() still runs.
                runCatching { file.delete() }
                pending.finish()
            }
        }.start()
    }
}
