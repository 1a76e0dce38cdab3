package com.zenvilix.honufondailer

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log

import androidx.core.content.FileProvider

import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.SendReq

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Sends multimedia (MMS) messages - an optional photo with optional text -
 * through the default SMS SIM via `SmsManager.sendMultimediaMessage`.
 *
 * `sendMultimediaMessage` takes a Uri pointing at a raw M-Send.req PDU that
 * this app has to build itself. [composeSendReq] + [buildPart] + [buildSmil]
 * below are that PDU builder: one [SendReq] with a `PduBody` whose first
 * part is a small SMIL layout doc, followed by one part per attachment/body
 * text, encoded by `PduComposer`.
 *
 * The composed PDU is written to the app's cache dir and shared with the
 * phone process through a `FileProvider` Uri. [MmsSentReceiver] deletes the
 * file once the platform reports the send result.
 *
 * An attached image is always re-encoded as JPEG by [compressImageForMms],
 * downsampled to at most [MAX_IMAGE_DIMENSION] on its longest edge, then
 * re-encoded at lower quality and scaled down further while it is still over
 * [MAX_ATTACHMENT_BYTES].
 */
object MmsSender {
    private const val TAG = "ZenviLix"

    private const val ADDR_TYPE_TO = PduHeaders.TO
    private const val ADDR_TYPE_FROM = PduHeaders.FROM

    private const val FILE_PROVIDER_AUTHORITY = "com.zenvilix.honufonsip.mmsfileprovider"
    private const val PDU_CACHE_SUBDIR = "mms"

    // 600 KB. Compression's terminal fallback (see compressImageForMms)
    // isn't guaranteed to land at-or-under this number - a very large
    // input image can still end slightly above it after all compression
    // rounds - so this is a best-effort ceiling, not a hard guarantee.
    private const val MAX_ATTACHMENT_BYTES = 600 * 1024

    // Longest edge an attached image is decoded at before it is
    // JPEG-compressed.
    private const val MAX_IMAGE_DIMENSION = 1024

    /**
     * Sends an MMS to [address]. [body] is carried as a `text/plain` part
     * when not blank; [attachment], when non-null, is added as a compressed
     * JPEG part and gets a matching SMIL layout entry.
     *
     * After handing the PDU to the platform, a sent-MMS record is stored
     * locally (see [storeSentMms]).
     *
     * Returns `true` once the PDU has been composed and handed to
     * `sendMultimediaMessage` without throwing.
     */
    fun send(
        context: Context,
        address: String,
        body: String,
        attachment: Uri?,
    ): Boolean {
        // The PDU file until the platform has it; MmsSentReceiver deletes it after that.
        var staged: File? = null
        // Any exception below, including a FileProvider path error or a send-time failure, ends up
        // in the outer catch and returns false.
        try {
            val parts = mutableListOf<OutgoingPart>()
            if (attachment != null) {
                // An unreadable or uncompressible attachment aborts the whole send. The text is
                // not sent on its own.
                parts += compressImageForMms(context, attachment) ?: run {
                    Log.e(TAG, "Could not read/compress the picked attachment -- not sending")
                    return false
                }
            }
            // A blank body such as "" or "  " adds no text part, so a photo-only MMS has exactly
            // one content part.
            if (!body.isBlank()) {
                parts += OutgoingPart(
                    contentType = "text/plain",
                    fileName = "text_0.txt",
                    contentId = "text_0",
                    bytes = body.toByteArray(Charsets.UTF_8),
                    charset = CharacterSets.UTF_8,
                )
            }
            // This is reached only when there is no attachment and the body is blank.
            if (parts.isEmpty()) return false // nothing to send at all

            val pduBytes = composeSendReq(context, address, parts)
                ?: run {
                    Log.e(TAG, "PduComposer returned null -- malformed M-Send.req, not sending")
                    return false
                }
            val pduFile = writePduToCache(context, pduBytes)?.also { staged = it } ?: return false
            // getUriForFile throws if the file is outside the provider's configured paths; the
            // outer catch turns that into false.
            val pduUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, pduFile)
            // The phone process reads the PDU through this Uri.
            try {
                // A failed grant is only logged and the send still goes ahead.
                context.grantUriPermission("com.android.phone", pduUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                Log.w(TAG, "grantUriPermission to com.android.phone failed: ${e.message}")
            }

            val sentIntent = Intent(context, MmsSentReceiver::class.java)
                .putExtra(MmsSentReceiver.EXTRA_PDU_PATH, pduFile.absolutePath)
            // The PDU file name keeps each send's PendingIntent distinct.
            val sentPendingIntent = PendingIntent.getBroadcast(
                context,
                pduFile.name.hashCode(),
                sentIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            val smsManager = smsManagerFor(context)
            // No config overrides and no location URL are passed.
            smsManager.sendMultimediaMessage(context, pduUri, null, null, sentPendingIntent)
            staged = null

            // The sent row is written right after hand-off, before MmsSentReceiver learns the
            // outcome, so a send that later fails still shows as sent.
            storeSentMms(context, address, parts)
            // true means the PDU was handed to the platform, not that it was delivered.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "MMS send failed for $address", e)
            staged?.delete()
            return false
        }
    }

    /**
     * A charset of 0 means no charset is written for the part (see buildPart).
     */
    private class OutgoingPart(
        val contentType: String,
        val fileName: String,
        val contentId: String,
        val bytes: ByteArray,
        val charset: Int = 0,
    )

    /**
     * Builds the M-Send.req PDU for [address]: a minimal SMIL layout doc
     * followed by the content parts themselves.
     */
    private fun composeSendReq(
        context: Context,
        address: String,
        parts: List<OutgoingPart>,
    ): ByteArray? {
        val request = SendReq()
        request.setTo(arrayOf(EncodedStringValue(address)))
        /**
         * The PDU date is in seconds, e.g. 12_345_678 ms gives 12_345 s.
         */
        request.date = System.currentTimeMillis() / 1000L
        request.messageClass = "personal".toByteArray(Charsets.UTF_8)
        request.contentType = "application/vnd.wap.multipart.related".toByteArray(Charsets.UTF_8)

        val body = PduBody()
        // SMIL layout part first, then the content parts.
        val smil = buildSmil(parts)
        val smilBytes = smil.toByteArray(Charsets.UTF_8)
        /**
         * The SMIL part keeps charset 0, so it carries no charset parameter.
         */
        body.addPart(buildPart(OutgoingPart(
            "application/smil", "smil.xml", "smil", smilBytes,
        )))
        parts.forEach { body.addPart(buildPart(it)) }
        request.setBody(body)

        /**
         * make() returns null when the request can't be encoded; send treats that as a failure.
         */
        return PduComposer(context, request).make()
    }

    private fun buildPart(p: OutgoingPart): PduPart {
        val part = PduPart()
        part.contentType = p.contentType.toByteArray(Charsets.UTF_8)
        part.contentId = p.contentId.toByteArray(Charsets.UTF_8)
        part.contentLocation = p.fileName.toByteArray(Charsets.UTF_8)
        part.name = p.fileName.toByteArray(Charsets.UTF_8)
        // Only text parts set a charset (UTF-8); image and SMIL parts leave it unset.
        if (p.charset != 0) part.charset = p.charset
        part.data = p.bytes
        return part
    }

    private fun buildSmil(parts: List<OutgoingPart>): String {
        // Only the first image and the first text part get layout entries. send builds at most one
        // of each.
        val imagePart = parts.firstOrNull { it.contentType.startsWith("image/") }
        val textPart = parts.firstOrNull { it.contentType == "text/plain" }
        val layout = StringBuilder()
        val body = StringBuilder()
        if (imagePart != null) {
            layout.append("<region id=\"Image\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\" fit=\"meet\"/>")
            body.append("<img src=\"${imagePart.fileName}\" region=\"Image\"/>")
        }
        if (textPart != null) {
            // The text region always sits at top 80%, even when there is no image above it.
            layout.append("<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\"/>")
            body.append("<text src=\"${textPart.fileName}\" region=\"Text\"/>")
        }
        // This is a single slide shown for 5000 ms that holds both the image and the text.
        return "<smil><head><layout><root-layout/>$layout</layout></head>" +
            "<body><par dur=\"5000ms\">$body</par></body></smil>"
    }

    /**
     * Re-encodes [uri]'s image as a compressed JPEG under
     * [MAX_ATTACHMENT_BYTES], downsampled first to [MAX_IMAGE_DIMENSION] on
     * its longest edge.
     *
     * Best-effort ceiling, not a hard guarantee - after three scale-down
     * rounds the last encoding is returned even if it is still too big.
     */
    private fun compressImageForMms(context: Context, uri: Uri): OutgoingPart? {
        var bitmap = decodeSampledMmsImage(context, uri, MAX_IMAGE_DIMENSION)
            ?: return null
        var rounds = 0
        try {
            while (true) {
                // Quality resets to 85 every round, so each smaller size is tried again from the
                // top quality.
                var quality = 85
                try {
                    var bytes: ByteArray
                    // First try dropping JPEG quality alone (down to 40)
                    // before dropping resolution.
                    do {
                        val out = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        bytes = out.toByteArray()
                        // The quality steps are 85, 70, 55 and 40, so there are at most four
                        // encodes per round.
                        if (bytes.size <= MAX_ATTACHMENT_BYTES || quality <= 40) break
                        quality -= 15
                    } while (true)

                    // After three shrinks the last encoding is returned whatever its size. From a
                    // 1024 px edge the sizes tried are 1024, 716, 501 and 350.
                    if (bytes.size <= MAX_ATTACHMENT_BYTES || rounds >= 3) {
                        return OutgoingPart(
                            contentType = "image/jpeg",
                            fileName = "image_0.jpg",
                            contentId = "image_0",
                            bytes = bytes,
                        )
                    }

                    // Still too big - shrink the dimensions to 70% and retry.
                    val nextW = (bitmap.width * 0.7f).toInt().coerceAtLeast(1)
                    val nextH = (bitmap.height * 0.7f).toInt().coerceAtLeast(1)
                    val next = Bitmap.createScaledBitmap(bitmap, nextW, nextH, true)
                    // createScaledBitmap can return the same instance, which must not be recycled
                    // while still in use.
                    if (next !== bitmap) bitmap.recycle()
                    rounds++
                    bitmap = next
                } catch (e: Exception) {
                    Log.e(TAG, "Image compression for MMS failed", e)
                    return null
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "Image compression for MMS ran out of memory", e)
                    return null
                }
            }
        } finally {
            // The returned bytes come from toByteArray, a copy, so the last bitmap can be recycled
            // after return.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /** The default SMS SIM's [SmsManager], falling back to the default one. */
    private fun smsManagerFor(context: Context): SmsManager {
        // -1 means no default SMS subscription; the fallback is then SmsManager.getDefault().
        val subId = try {
            SmsManager.getDefaultSmsSubscriptionId()
        } catch (_: Exception) {
            -1
        }
        return try {
            if (subId >= 0) SmsManager.getSmsManagerForSubscriptionId(subId)
            else SmsManager.getDefault()
        } catch (_: Exception) {
            SmsManager.getDefault()
        }
    }

    private fun writePduToCache(context: Context, bytes: ByteArray): File? {
        return try {
            // The mkdirs result is not checked. If the directory is missing, the write throws and
            // null is returned.
            val dir = File(context.cacheDir, PDU_CACHE_SUBDIR).apply { if (!exists()) mkdirs() }
            val file = File(dir, "send.${System.currentTimeMillis()}.pdu")
            file.outputStream().use { it.write(bytes) }
            file
        } catch (e: Exception) {
            Log.e(TAG, "Could not stage the composed MMS PDU in the cache dir", e)
            null
        }
    }

    /**
     * Writes one sent-MMS record to the platform provider so it shows up in
     * local history: a `content://mms` row (`msg_box=2`, sent), one
     * `content://mms/<id>/part` row per part, a TO addr row for [address]
     * and a FROM addr row with `insert-address-token`. The message is filed
     * under the thread id from [Telephony.Threads.getOrCreateThreadId], or
     * without a thread id if that lookup throws.
     *
     * Best-effort only: a failed insert logs a warning but doesn't fail the
     * overall send, which already handed the PDU to the platform.
     */
    private fun storeSentMms(context: Context, address: String, parts: List<OutgoingPart>) {
        try {
            val threadId: Long? = try {
                Telephony.Threads.getOrCreateThreadId(context, setOf(address))
            } catch (e: Exception) {
                Log.e(TAG, "getOrCreateThreadId failed for $address -- " +
                    "sent MMS will land without a thread", e)
                null
            }

            val mmsValues = ContentValues().apply {
                if (threadId != null) put(Telephony.Mms.THREAD_ID, threadId)
                // The mms table's date is in seconds, like the PDU date.
                put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L)
                put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT)
                // read and seen are set to 1 so the sent message never counts as unread.
                put(Telephony.Mms.READ, 1)
                put("seen", 1)
                put("m_type", PduHeaders.MESSAGE_TYPE_SEND_REQ)
                put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related")
            }
            // The new row id is the last path segment of the returned Uri. A null Uri or a
            // non-numeric segment stops the store.
            val msgId = context.contentResolver.insert(
                Uri.parse("content://mms"), mmsValues,
            )?.lastPathSegment?.toLongOrNull() ?: run {
                Log.w(TAG, "content://mms insert failed -- sent MMS won't appear in local history")
                return
            }

            // Only the content parts are stored; the SMIL layout part gets no part row.
            parts.forEach { storeSentPart(context, msgId, it) }

            // TO addr row for the recipient, then the FROM addr row.
            context.contentResolver.insert(Uri.parse("content://mms/$msgId/addr"), ContentValues().apply {
                put("msg_id", msgId)
                put(Telephony.Mms.Addr.ADDRESS, address)
                put(Telephony.Mms.Addr.TYPE, ADDR_TYPE_TO)
                put(Telephony.Mms.Addr.CHARSET, CharacterSets.UTF_8)
            })
            context.contentResolver.insert(Uri.parse("content://mms/$msgId/addr"), ContentValues().apply {
                put("msg_id", msgId)
                // The FROM row holds the "insert-address-token" placeholder, not a number.
                put(Telephony.Mms.Addr.ADDRESS, "insert-address-token")
                put(Telephony.Mms.Addr.TYPE, ADDR_TYPE_FROM)
                put(Telephony.Mms.Addr.CHARSET, CharacterSets.UTF_8)
            })
        } catch (e: Exception) {
            Log.w(TAG, "Sent-MMS insert failed -- won't appear in local thread history: ${e.message}")
        }
    }

    /**
     * One `content://mms/<id>/part` row for one outbound part. Text is
     * stored inline in the `text` column; other parts have their bytes
     * written through the part Uri.
     */
    private fun storeSentPart(context: Context, mmsId: Long, p: OutgoingPart) {
        try {
            val isText = p.contentType == "text/plain"
            val partValues = ContentValues().apply {
                put(Telephony.Mms.Part.MSG_ID, mmsId)
                put(Telephony.Mms.Part.CONTENT_TYPE, p.contentType)
                put(Telephony.Mms.Part.NAME, p.fileName)
                put(Telephony.Mms.Part.CONTENT_LOCATION, p.fileName)
                // The Content-ID is stored in bracketed form, e.g. "image_0" becomes "<image_0>".
                put(Telephony.Mms.Part.CONTENT_ID, "<${p.contentId}>")
                if (isText) put(Telephony.Mms.Part.TEXT, String(p.bytes, Charsets.UTF_8))
            }
            val partUri = context.contentResolver.insert(
                Uri.parse("content://mms/$mmsId/part"), partValues,
            ) ?: return
            if (!isText) {
                context.contentResolver.openOutputStream(partUri)?.use { it.write(p.bytes) }
            }
        } catch (e: Exception) {
            // A failure here affects only this part. The remaining parts and the addr rows are
            // still written.
            Log.e(TAG, "Storing sent MMS part (${p.contentType}) failed: ${e.message}")
        }
    }
}
