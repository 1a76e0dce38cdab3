package com.zenvilix.honufondailer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File

/**
 * Starts a platform MMS body download into a PDU file in the cache dir. The
 * result arrives as a broadcast of [ACTION_DOWNLOADED], restricted to this
 * package, carrying the PDU file path in [EXTRA_FILE].
 */
object MmsSystemDownload {
    private const val TAG = "ZenviLix"
    const val ACTION_DOWNLOADED = "com.zenvilix.honufondailer.MMS_DOWNLOADED"
    const val EXTRA_FILE = "pdu_file"

    fun startDownload(context: Context, locationUrl: String) {
        try {
            // This uses the same "mms" cache subdirectory that MmsSender stages outgoing PDUs in.
            val dir = File(context.cacheDir, "mms"); dir.mkdirs()
            val file = File(dir, "mms_in_${System.currentTimeMillis()}.pdu")
            // The file is created empty first so the Uri points at an existing file that the phone
            // process can write into.
            file.createNewFile()
            val uri = FileProvider.getUriForFile(
                context, context.packageName + ".mmsfileprovider", file,
            )
            // The phone process writes the downloaded PDU through this Uri.
            context.grantUriPermission(
                "com.android.phone", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )

            // setPackage limits delivery of the result broadcast to this app.
            val doneIntent = Intent(ACTION_DOWNLOADED).setPackage(context.packageName)
                .putExtra(EXTRA_FILE, file.absolutePath)
            // The intent is mutable so the platform can add fill-in extras. The file name gives
            // each download its own request code.
            val pending = PendingIntent.getBroadcast(
                context, file.name.hashCode(), doneIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            @Suppress("DEPRECATION")
            SmsManager.getDefault().downloadMultimediaMessage(context, locationUrl, uri, null, pending)
            Log.i(TAG, "Started system MMS download of $locationUrl -> ${file.name}")
        } catch (e: Exception) {
            // Failures are only logged, so the caller gets no signal and no broadcast follows.
            Log.e(TAG, "Failed to start system MMS download: ${e.message}", e)
        }
    }
}
