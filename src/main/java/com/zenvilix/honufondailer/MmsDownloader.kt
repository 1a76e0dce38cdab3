/*
 * Resolves the URL to fetch from an MMS notification and writes a retrieved message into the
 * system MMS provider. handleNotification only picks the URL and passes it to MmsSystemDownload;
 * it stores nothing itself. storePdu writes rows in a fixed order. The message row comes first,
 * because its generated id keys every part row and the sender address row; then each part, then
 * the address, and finally it signals SmsDeliverReceiver and posts a notification. Failures after
 * the message row are logged and skipped, so a message can remain stored with some parts or no
 * address row.
 */
package com.zenvilix.honufondailer

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.NotificationInd
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.RetrieveConf
import java.nio.charset.Charset
import java.util.Collections
import java.util.Locale
import kotlin.text.Charsets

/**
 * Receives and processes incoming MMS.
 *
 * An `M-Notification.ind` carries a Content-Location URL; the download of
 * that URL is handed off to [MmsSystemDownload]. A retrieved PDU can be
 * stored into content://mms through [storePdu].
 */
object MmsDownloader {

    private const val TAG = "ZenviLix"
    /** Address type of the sender in content://mms/<id>/addr. */
    private const val ADDR_TYPE_FROM = PduHeaders.FROM

    fun handleNotification(context: Context, notification: NotificationInd) {
        val location = notification.contentLocation?.let { String(it, Charsets.UTF_8) }
        // A Content-Location ending in "=" has no message id; the transaction id
        // is appended to it in that case.
        val txnId = notification.transactionId?.let { String(it, Charsets.UTF_8) }
        Log.i(TAG, "MMS notification: location='$location' transactionId='$txnId'")

        // Example: a location ending in "id=" with transaction id "T1" becomes the same location
        // ending in "id=T1"; otherwise the location is used unchanged, even if it is null.
        val effectiveLocation = when {
            location != null && location.endsWith("=") && !txnId.isNullOrBlank() -> {
                val combined = location + txnId
                Log.i(TAG, "Content-Location had no message id -- using transaction id: $combined")
                combined
            }
            else -> location
        }

        // Covers a missing location and a blank one, so nothing is fetched in either case.
        if (effectiveLocation.isNullOrBlank()) {
            Log.w(TAG, "M-Notification.ind had no Content-Location -- nothing to fetch")
            return
        }

        MmsSystemDownload.startDownload(context, effectiveLocation)
    }

    fun storePdu(context: Context, pdu: RetrieveConf) {
        storeRetrievedMms(context, pdu)
    }

    private fun storeRetrievedMms(context: Context, pdu: RetrieveConf) {
        // A blank sender or the "insert-address-token" placeholder becomes "Unknown", and that
        // value is used for both the thread lookup and the address row.
        val sender = pdu.from?.string?.takeIf { it.isNotBlank() && it != "insert-address-token" } ?: "Unknown"
        // The PDU date is stored unchanged in the DATE column.
        val receivedAt = pdu.date
        val subject = pdu.subject?.string

        // The thread is keyed by a one-member set holding only the sender.
        val threadId = Telephony.Threads.getOrCreateThreadId(
            context,
            Collections.singleton(sender)
        )

        // 1. Top-level row in content://mms
        val mmsValues = ContentValues().apply {
            put(Telephony.Mms.THREAD_ID, threadId)
            put(Telephony.Mms.DATE, receivedAt)
            put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX)
            put(Telephony.Mms.READ, 0)
            put(Telephony.Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)
            // The content type is fixed here rather than taken from the PDU.
            put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related")
            if (!subject.isNullOrBlank()) {
                put(Telephony.Mms.SUBJECT, subject)
                put(Telephony.Mms.SUBJECT_CHARSET, CharacterSets.UTF_8)
            }
        }
        // A provider exception is turned into null, so both failure modes reach the same id check
        // below.
        val mmsUri = try {
            context.contentResolver.insert(Uri.parse("content://mms"), mmsValues)
        } catch (e: Exception) {
            Log.e(TAG, "content://mms insert threw: ${e.message}")
            null
        }
        val mmsId = mmsUri?.lastPathSegment?.toLongOrNull()
        if (mmsId == null) {
            Log.e(TAG, "content://mms insert failed, dropping retrieved MMS from $sender")
            return
        }

        // 2. Parts
        val body = pdu.body
        var textBody = ""
        var hasImage = false
        var hasVideo = false
        if (body != null) {
            // Every part is stored; the classification below only feeds the preview text.
            for (i in 0 until body.partsNum) {
                val part = body.getPart(i)
                // The type is lowercased so "IMAGE/JPEG" matches. A missing type becomes "", which
                // matches no branch, but the part is still stored.
                val ct = part.contentType?.let { String(it, Charsets.UTF_8) }?.lowercase(Locale.ROOT) ?: ""
                when {
                    ct.startsWith("image/") -> hasImage = true
                    ct.startsWith("video/") -> hasVideo = true
                    // Only the first non-blank text/plain part becomes the preview body; later
                    // text parts are ignored here.
                    ct == "text/plain" && textBody.isBlank() -> textBody = decodeTextPart(part)
                }
                storePart(context, mmsId, part)
            }
        }

        // 3. sender address row
        val addrValues = ContentValues().apply {
            put(Telephony.Mms.Addr.MSG_ID, mmsId)
            put(Telephony.Mms.Addr.ADDRESS, sender)
            put(Telephony.Mms.Addr.TYPE, ADDR_TYPE_FROM)
            put(Telephony.Mms.Addr.CHARSET, CharacterSets.UTF_8)
        }
        // A failure here is only logged; the message and its parts stay stored without a sender
        // address row.
        try {
            context.contentResolver.insert(
                Uri.parse("content://mms/$mmsId/addr"),
                addrValues
            )
        } catch (e: Exception) {
            Log.e(TAG, "content://mms/$mmsId/addr insert failed: ${e.message}")
        }

        // This counts every part in the body, including parts whose insert failed.
        val partCount = body?.partsNum ?: 0
        Log.i(TAG, "Stored MMS $mmsId from $sender in thread $threadId ($partCount part(s))")

        // Priority runs subject, then text, then video, then image, then a generic label; for
        // example, a photo with a caption shows the caption.
        val previewText = when {
            !subject.isNullOrBlank() -> subject
            textBody.isNotBlank() -> textBody
            hasVideo -> "\uD83C\uDFA5 Video"
            hasImage -> "\uD83D\uDCF7 Photo"
            else -> "\uD83D\uDCCE Attachment"
        }
        // Storage is complete at this point, so a notification failure below does not undo it.
        SmsDeliverReceiver.signalMessageArrived()
        try {
            SmsDeliverReceiver.postIncomingMessageNotification(context, sender, previewText)
        } catch (e: Exception) {
            Log.e(TAG, "MMS notification failed: ${e.message}", e)
        }
    }

    private fun storePart(context: Context, mmsId: Long, part: PduPart) {
        // The type is compared case-sensitively here, so "TEXT/PLAIN" is written as a binary
        // stream rather than into the TEXT column.
        val contentType = part.contentType?.let { String(it, Charsets.UTF_8) } ?: "application/octet-stream"
        val isText = contentType == "text/plain"

        // Insert the part row
        val partValues = ContentValues().apply {
            put(Telephony.Mms.Part.MSG_ID, mmsId)
            put(Telephony.Mms.Part.CONTENT_TYPE, contentType)
            part.name?.let { put(Telephony.Mms.Part.NAME, String(it, Charsets.UTF_8)) }
            if (isText) {
                // Text parts keep their decoded content in the TEXT column instead of a data
                // stream.
                put(Telephony.Mms.Part.TEXT, decodeTextPart(part))
            }
        }
        // A null URI or an exception ends the method, and no payload is written for that part.
        val partUri = try {
            context.contentResolver.insert(
                Uri.parse("content://mms/$mmsId/part"),
                partValues
            )
        } catch (e: Exception) {
            Log.e(TAG, "content://mms/$mmsId/part insert failed for $contentType: ${e.message}")
            null
        } ?: return

        // Save binary payload to the part's data URI
        if (isText) return // text inlined already
        // A part without data keeps only its metadata row.
        val bytes = part.data ?: return
        try {
            // If no stream can be opened, the method returns without writing; use closes the
            // stream after the write.
            context.contentResolver.openOutputStream(partUri)?.use { out ->
                out.write(bytes)
            } ?: return
        } catch (e: Exception) {
            // A failed stream write leaves only the part metadata stored.
            if (contentType.equals("application/smil", ignoreCase = true)) {
                Log.d(TAG, "SMIL part stored inline (no stream write needed)")
            } else {
                Log.w(TAG, "Failed writing MMS part bytes for $contentType: ${e.message}")
            }
        }
    }

    /**
     * Honor the part's declared charset rather than assuming UTF-8.
     * Charset 0 means none was declared and UTF-8 is used; if decoding
     * fails, ISO-8859-1 is the fallback.
     */
    private fun decodeTextPart(part: PduPart): String {
        val bytes = part.data ?: return ""
        val charset = part.charset
        return try {
            // Charset.forName throws for a name it does not support, and the catch below then
            // decodes as ISO-8859-1.
            if (charset != 0) {
                String(bytes, Charset.forName(CharacterSets.getMimeName(charset)))
            } else {
                String(bytes, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            String(bytes, Charsets.ISO_8859_1)
        }
    }
}
