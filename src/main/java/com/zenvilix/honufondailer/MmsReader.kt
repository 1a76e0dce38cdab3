package com.zenvilix.honufondailer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import com.google.android.mms.pdu_alt.PduHeaders

// =====================================================================================
// MMS (multimedia) message reader
// =====================================================================================
//
// A single MMS message is spread over three provider tables:
//   * content://mms      -- the message envelope (thread, timestamp, read state, box).
//   * content://mms/part -- the MIME parts: plain text plus any attached media.
//   * content://mms/addr -- the participant addresses.
// This file only builds intermediate data carriers (MmsRow, MmsPart, MmsMessage).

/**
 * Build a `content://mms/part/<partId>` URI for `ContentResolver.openInputStream(...)`,
 * to read an MMS part's data.
 */
internal fun mmsPartUri(partId: Long): Uri = Uri.parse("content://mms/part/$partId")

/**
 * Decode an image URI at a sampled size to save memory: reads the bounds first, then
 * decodes at the smallest power-of-two sample size that leaves both sides bounded by
 * [maxDimension].
 *
 * Returns null (never throws) if the URI can't be opened/decoded.
 */
internal fun decodeSampledMmsImage(context: Context, uri: Uri, maxDimension: Int): Bitmap? =
    try {
        // The first pass sets inJustDecodeBounds, so it reads only the header and fills outWidth
        // and outHeight without allocating pixels.
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // If the stream could not be opened or the header was unreadable, the dimensions are not
        // positive and the result is null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            // Integer division with doubling. For 4000x3000 and maxDimension 1024, sample goes 1,
            // 2, 4; at 4 the sides are 1000 and 750, so 4 is used.
            var sample = 1
            // Smallest power-of-two sample size that keeps both sides <= maxDimension.
            while (bounds.outWidth / sample > maxDimension ||
                bounds.outHeight / sample > maxDimension
            ) {
                sample *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
            // The first stream was consumed by the bounds pass, so a fresh one is opened for the
            // real decode.
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            }
        }
    } catch (e: OutOfMemoryError) {
        // An OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
        // treat it like any other undecodable attachment.
        Log.e("ZenviLix", "MMS image decode ran out of memory for $uri", e)
        null
    } catch (e: Exception) {
        Log.e("ZenviLix", "MMS image decode failed for $uri", e)
        null
    }

/**
 * Read MMS rows. [threadId] narrows the query (null = all threads). [limit] caps the
 * row count.
 *
 * Parts are loaded with a bulk `content://mms/part` query. For a single thread every
 * message's parts are loaded; for all threads only the newest message of each thread
 * gets its parts loaded.
 */
internal fun readMmsMessages(
    context: Context,
    threadId: Long? = null,
    limit: Int = 20_000,
): List<MmsMessage> {
    val out = mutableListOf<MmsMessage>()
    val envelopes = mutableListOf<MmsRow>()
    try {
        val uri = Uri.parse("content://mms")
        // msg_box is not filtered in the query; rows are filtered to inbox (1) and
        // sent (2) while iterating.
        val selection = if (threadId != null) "thread_id = ?" else null
        val args = if (threadId != null) arrayOf(threadId.toString()) else null
        context.contentResolver.query(
            uri,
            arrayOf("_id", "thread_id", "date", "msg_box", "read"),
            selection,
            args,
            "date DESC",
        )?.use { c ->
            // Resolve every column index once, before iterating.
            val idIdx = c.getColumnIndex("_id")
            val threadIdx = c.getColumnIndex("thread_id")
            val dateIdx = c.getColumnIndex("date")
            val boxIdx = c.getColumnIndex("msg_box")
            val readIdx = c.getColumnIndex("read")
            // The limit counts only kept inbox/sent rows, so skipped drafts do not use it up.
            // Reading stops as soon as limit rows are kept.
            while (c.moveToNext() && envelopes.size < limit) {
                val box = c.getInt(boxIdx)
                // Only inbox/sent -- skip drafts (3), outbox/failed (4/6), etc.
                if (box != Telephony.Mms.MESSAGE_BOX_INBOX && box != Telephony.Mms.MESSAGE_BOX_SENT) continue
                // The MMS date column is in seconds and is scaled to milliseconds here, e.g.
                // 1_700_000_000 becomes 1_700_000_000_000.
                envelopes.add(
                    MmsRow(
                        id = c.getLong(idIdx),
                        threadId = c.getLong(threadIdx),
                        date = c.getLong(dateIdx) * 1000L,
                        box = box,
                        read = c.getInt(readIdx) != 0,
                    ),
                )
            }
        }
    } catch (e: Exception) {
        // A failed MMS read is logged, never thrown.
        Log.e("ZenviLix", "MMS read failed -- showing what was collected before the failure", e)
        // A failure while reading envelopes discards every envelope read so far.
        return emptyList()
    }

    // groupBy never yields an empty group, so the maxByOrNull result below is never null.
    try {
        // Which MMS messages actually need their parts loaded for this view.
        val textTargetIds = if (threadId != null) {
            // Specific thread: every message here is visible, load every part in one query.
            envelopes.map { it.id }
        } else {
            // All threads: only the newest message per thread.
            envelopes.groupBy { it.threadId }
                .values
                .map { group -> group.maxByOrNull { it.date }!!.id }
        }

        val partsByMid = readMmsParts(context, textTargetIds)

        for (env in envelopes) {
            // text/plain parts form the message text; every other part is kept as media.
            val mmsParts = partsByMid[env.id] ?: emptyList()
            val text = mmsParts.filter { it.contentType == "text/plain" }
                .mapNotNull { it.text }
                .joinToString("\n")
            val media = mmsParts.filter { it.contentType != "text/plain" }
            out.add(MmsMessage(env.threadId, env.date, env.box, env.read, text, media))
        }
    } catch (e: Exception) {
        // Messages already added to out are kept and returned.
        Log.e("ZenviLix", "MMS read failed -- showing what was collected before the failure", e)
    }
    return out
}

/**
 * Bulk-read MIME parts for exactly [messageIds] in a single `mid IN (...)` query.
 *
 * Returns parts grouped by message id. A part whose text can't be read is skipped, never
 * thrown; on a failure of the query itself, the parts read so far are returned.
 */
private fun readMmsParts(context: Context, messageIds: List<Long>): Map<Long, List<MmsPart>> {
    // An empty id list returns early, so the selection never becomes "mid IN ()".
    if (messageIds.isEmpty()) return emptyMap()
    val result = HashMap<Long, MutableList<MmsPart>>()
    try {
        // The ids are Long values, so the selection holds only digits and commas. For ids 5 and 9
        // it reads "mid IN (5,9)".
        context.contentResolver.query(
            Uri.parse("content://mms/part"),
            arrayOf("mid", "_id", "ct", "text"),
            "mid IN (${messageIds.joinToString(",")})",
            null,
            null,
        )?.use { c ->
            val midIdx = c.getColumnIndex("mid")
            val idIdx = c.getColumnIndex("_id")
            val ctIdx = c.getColumnIndex("ct")
            val textIdx = c.getColumnIndex("text")
            // An exception while moving the cursor ends the scan instead of the whole query, so
            // parts already grouped are kept.
            while (try { c.moveToNext() } catch (e: Exception) {
                    Log.e("ZenviLix", "MMS part scan aborted mid-iteration (oversized row?)", e)
                    false
                }
            ) {
                val mid = c.getLong(midIdx)
                val partId = c.getLong(idIdx)
                // A null or unreadable content type falls back to application/octet-stream, so the
                // part is kept as media.
                val ct = try { c.getString(ctIdx) } catch (_: Exception) { null } ?: "application/octet-stream"
                // SMIL (the presentation layout) and the multipart/related container describe
                // the message structure, not a renderable part; skip them.
                if (ct == "application/smil" ||
                    ct == "application/vnd.wap.multipart.related"
                ) continue
                if (ct != "text/plain") {
                    // Media part: keep its id and content type, no data.
                    result.getOrPut(mid) { ArrayList() }.add(MmsPart(partId, ct, null))
                    continue
                }
                // Text comes from the `text` column; if that is blank, the part's content
                // stream is read instead.
                var text = try { c.getString(textIdx) } catch (_: Exception) { null }
                if (text.isNullOrBlank()) {
                    text = try {
                        context.contentResolver.openInputStream(mmsPartUri(partId))?.bufferedReader()
                            ?.use { it.readText() }
                    } catch (_: Exception) { null }
                }
                // Group non-blank text parts by message id.
                if (text != null && text.isNotBlank()) {
                    // Blank text parts are dropped, so a message can have media entries but no
                    // text entry.
                    result.getOrPut(mid) { ArrayList() }.add(MmsPart(partId, ct, text))
                }
            }
        }
    } catch (e: Exception) {
        // Log and keep whatever parts were read before the failure.
        Log.e("ZenviLix", "MMS part bulk query failed entirely", e)
    }
    return result
}

/**
 * Bulk variant of [readMmsThreadAddress] -- maps each MMS thread id to a counterparty
 * address, using one query over all MMS envelopes and one over all addresses.
 * Returns an empty map on failure.
 */
internal fun readAllMmsThreadAddresses(context: Context): Map<Long, String> {
    val threadByMid = HashMap<Long, Long>()
    val isSentByMid = HashMap<Long, Boolean>()
    try {
        context.contentResolver.query(
            Uri.parse("content://mms"),
            arrayOf("_id", "thread_id", "msg_box"),
            null, null, "date DESC",
        )?.use { c ->
            val idIdx = c.getColumnIndex("_id")
            val threadIdx = c.getColumnIndex("thread_id")
            val boxIdx = c.getColumnIndex("msg_box")
            while (c.moveToNext()) {
                val mid = c.getLong(idIdx)
                threadByMid[mid] = c.getLong(threadIdx)
                isSentByMid[mid] = c.getInt(boxIdx) == Telephony.Mms.MESSAGE_BOX_SENT
            }
        }
        // With no MMS envelopes, the address table is never queried.
        if (threadByMid.isEmpty()) return emptyMap()

        val addrByThread = HashMap<Long, String>()
        // Read every address row in one query and match rows to threads by message id.
        context.contentResolver.query(
            Uri.parse("content://mms/addr"),
            arrayOf("msg_id", "address", "type"),
            null, null, null,
        )?.use { c ->
            val midIdx = c.getColumnIndex("msg_id")
            val addrIdx = c.getColumnIndex("address")
            val typeIdx = c.getColumnIndex("type")
            while (c.moveToNext()) {
                val mid = c.getLong(midIdx)
                // Address rows whose message is not among the envelopes read above are ignored.
                val thread = threadByMid[mid] ?: continue
                // The first matching address per thread wins. The address query is unsorted, so
                // which message supplies it follows the provider's row order, not the date order
                // above.
                if (addrByThread.containsKey(thread)) continue

                // A message id with no box entry counts as received and is matched against FROM.
                val isSent = isSentByMid[mid] == true
                // The wanted PDU address type: TO (the recipient) for a sent message, FROM for a received one.
                val wantedType = if (isSent) PduHeaders.TO else PduHeaders.FROM
                if (c.getInt(typeIdx) == wantedType) {
                    val addr = c.getString(addrIdx)
                    // Blank addresses and the literal "insert-address-token" are skipped, and the
                    // scan continues with later rows.
                    if (!addr.isNullOrBlank() && addr != "insert-address-token") {
                        addrByThread[thread] = addr
                    }
                }
            }
        }
        return addrByThread
    } catch (e: Exception) {
        Log.e("ZenviLix", "Bulk MMS address read failed", e)
        return emptyMap()
    }
}

/**
 * Look up the counterparty address of an MMS thread, taken from its newest message.
 * Never throws. Returns null when any step of reading fails.
 */
internal fun readMmsThreadAddress(context: Context, threadId: Long): String? =
    try {
        // The sort string carries "LIMIT 1", so only the newest message of the thread is
        // requested.
        context.contentResolver.query(
            Uri.parse("content://mms"),
            arrayOf("_id", "msg_box"),
            "thread_id = ?",
            arrayOf(threadId.toString()),
            "date DESC LIMIT 1",
        )?.use { m ->
            if (!m.moveToFirst()) return@use null
            // A thread with no MMS row yields null from the use block.
            val mid   = m.getLong(m.getColumnIndex("_id"))
            val isSent = m.getInt(m.getColumnIndex("msg_box")) == Telephony.Mms.MESSAGE_BOX_SENT
            // The recipient (TO) for a sent message, the sender (FROM) for a received one.
            val wantedType = if (isSent) PduHeaders.TO else PduHeaders.FROM
            context.contentResolver.query(
                Uri.parse("content://mms/addr"), arrayOf("address", "type"),
                "msg_id = ?", arrayOf(mid.toString()), null,
            )?.use { a ->
                val addrIdx = a.getColumnIndex("address")
                val typeIdx = a.getColumnIndex("type")
                while (a.moveToNext()) {
                    if (a.getInt(typeIdx) == wantedType) {
                        val addr = a.getString(addrIdx)
                        if (!addr.isNullOrBlank() && addr != "insert-address-token") return@use addr
                    }
                }
                // Null when the newest message has no usable address of the wanted type. Older
                // messages are not tried.
                null
            }
        }
    } catch (e: Exception) {
        Log.e("ZenviLix", "MMS thread address lookup failed for thread $threadId", e)
        null
    }
