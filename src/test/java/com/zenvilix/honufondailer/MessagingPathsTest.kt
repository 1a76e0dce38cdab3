/*
 * Exercises the SMS and MMS paths end to end against FakeTelephonyProvider: a delivered SMS, an
 * MMS push that triggers a download, sending MMS, reading stored MMS back, and the
 * respond-via-message service. Inputs are built by hand: smsPdu packs one part of a two-part SMS,
 * and retrieveConf runs PduComposer on a SendReq and then patches its type byte. The shadowed
 * SmsManager records the last send and download parameters, and the tests fire the recorded
 * PendingIntents themselves with a chosen result code. Results are read back as pipe-joined
 * provider rows and as posted notifications.
 */
package com.zenvilix.honufondailer

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Telephony.Sms.Intents
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import com.google.android.mms.pdu_alt.EncodedStringValue as Esv
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.RetrieveConf
import com.google.android.mms.pdu_alt.SendReq
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagingPathsTest {
    private val app = Harness.app()
    private val sms get() = shadowOf(SmsManager.getDefault())

    @Before fun setUp() {
        FakeTelephonyProvider.install()
        // FileProvider caches its roots statically, and each test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** SMS-DELIVER PDU from +[from] with GSM 7-bit [text], as part [part] of 2. */
    private fun smsPdu(from: String, text: String, part: Int): ByteArray {
        // udl counts septets: the first 7 hold the six leading bytes (48 bits fit in 49), then one
        // per character. For "Hello " that is 13 septets, needing (13*7+7)/8 = 12 bytes, the
        // zero-padded size of ud.
        val udl = 7 + text.length
        val ud = byteArrayOf(5, 0, 3, 7, 2, part.toByte()).copyOf((udl * 7 + 7) / 8)
        // b is the character's first bit; its 7 bits can straddle two bytes, so the value is
        // shifted into place and OR-ed into byte b/8 and, shifted down by 8, into the next byte if
        // one exists. For i = 0, b = 49: byte 6, shifted left by 1.
        text.forEachIndexed { i, c ->
            val b = (7 + i) * 7; val v = c.code shl (b % 8)
            // toByte keeps only the low eight bits, so what spills past bit 7 is dropped on the k
            // = 0 pass and written on the k = 1 pass.
            for (k in 0..1) if (b / 8 + k < ud.size) ud[b / 8 + k] = (ud[b / 8 + k].toInt() or (v shr 8 * k)).toByte()
        }
        // Swaps each pair of digits, padding with F for an odd count: 15551234567 becomes 51 55 21
        // 43 65 F7. For an even count the lone trailing F is dropped by the length filter.
        val oa = "${from}F".chunked(2).filter { it.length == 2 }.map { "${it[1]}${it[0]}".toInt(16).toByte() }.toByteArray()
        return byteArrayOf(0, 0x44, from.length.toByte(), -111, *oa, 0, 0, 0x42, 0x10, 0x20, 0x30, 0x40, 0x50, 0, udl.toByte(), *ud)
    }

    /** An M-Retrieve.conf: a composed M-Send.req with its message type turned to 0x84. */
    private fun retrieveConf(from: String, text: String): ByteArray {
        fun part(ct: String, d: ByteArray) = PduPart().apply { contentType = ct.toByteArray(); name = ct.toByteArray(); data = d }
        val req = SendReq().apply {
            this.from = Esv(from); setTo(arrayOf(Esv("+15550009"))); date = 1_700_000_000L
            contentType = "application/vnd.wap.multipart.related".toByteArray()
            body = PduBody().apply { addPart(part("text/plain", text.toByteArray()).apply { charset = 106 }); addPart(part("image/png", byteArrayOf(7, 8, 9))) }
        }
        // make() can return null, and the !! turns that into a test failure.
        return PduComposer(app, req).make()!!.also { it[1] = -124 }
    }

    /** Each row of [uri] as its [cols] joined with "|". */
    private fun rows(uri: String, vararg cols: String) = app.contentResolver.query(Uri.parse(uri), null, null, null, "_id")!!
        .use { c -> List(c.count) { c.moveToNext(); cols.joinToString("|") { c.getString(c.getColumnIndexOrThrow(it)) ?: "" } } }

    /**
     * Looks up the id of the i-th part in _id order, then opens that part's stored data.
     */
    private fun partBytes(i: Int) = app.contentResolver.openInputStream(Uri.parse("content://mms/part/" + rows("content://mms/part", "_id")[i]))!!
        .use { it.readBytes().toList() }

    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun smsDeliverStoresOneUnreadRowSignalsAndNotifiesByName() {
        TableProvider.install("com.android.contacts")
        TableProvider.tables["phone_lookup"] = arrayOf("display_name") to listOf(arrayOf<Any?>("Ann"))
        val intent = Intent(Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", arrayOf(smsPdu("15551234567", "Hello ", 1), smsPdu("15551234567", "world", 2)))
        // A copy with another action must be ignored, leaving the provider empty.
        SmsDeliverReceiver().onReceive(app, Intent(intent).setAction("other"))
        assertEquals(0, rows("content://sms").size)
        SmsDeliverReceiver().onReceive(app, intent)
        // Both parts are joined in order into one inbox row with read 0, and the sender comes back
        // as +15551234567 from the swapped digits.
        assertEquals(listOf("+15551234567|Hello world|0|1"), rows("content://sms/inbox", "address", "body", "read", "type"))
        // lastMessageAt must carry the stored row's date, so observers see the same timestamp as
        // the provider.
        assertEquals(rows("content://sms", "date")[0].toLong(), SmsDeliverReceiver.lastMessageAt.value)
        // The title is the name from the phone_lookup table set above, not the number.
        assertEquals(listOf("Ann", "Hello world"), notes().single().extras.let { listOf(it.getString(EXTRA_TITLE), it.getString(EXTRA_TEXT)) })
    }

    @Test fun mmsPushDownloadsThenStoresRetrieveConf() {
        sms.clearLastDownloadedMultimediaMessageParams()
        val ind = byteArrayOf(-116, -126, -104, *"txn".toByteArray(), 0, -115, -110, -118, -128, -114, 1, 16, -120, 3, -127, 1, 60,
            -125, *"http://mmsc/x=".toByteArray(), 0)
        // The push goes as a broadcast to the receiver class, and the download request shows up on
        // SmsManager asynchronously.
        app.sendBroadcast(Intent(Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
            .setClass(app, MmsWapPushReceiver::class.java).putExtra("data", ind))
        Harness.waitFor { sms.lastDownloadedMultimediaMessageParams != null }
        val dl = sms.lastDownloadedMultimediaMessageParams; val pi = dl.downloadedIntent!!
        assertEquals(listOf("http://mmsc/x=txn", "com.zenvilix.honufonsip.mmsfileprovider"), listOf(dl.locationUrl, dl.contentUri.authority))
        // The download target path travels in the intent inside the PendingIntent, and the test
        // writes the response there as the platform would.
        val file = File(shadowOf(pi).savedIntent.getStringExtra(MmsSystemDownload.EXTRA_FILE)!!)
        file.writeBytes(retrieveConf("+15550001", "Hi there"))
        // A cancelled result must keep the file and store nothing.
        pi.send(app, RESULT_CANCELED, null)
        Harness.waitFor { true }
        assertTrue(file.exists()); assertEquals(0, rows("content://mms").size)
        // On success the file is deleted, and the message is stored and notified.
        pi.send(app, RESULT_OK, null)
        Harness.waitFor { !file.exists() && notes().isNotEmpty() }
        assertEquals(listOf("1|0"), rows("content://mms", "msg_box", "read"))
        // The image part has no text value; its bytes are checked separately.
        assertEquals(listOf("text/plain|Hi there", "image/png|"), rows("content://mms/part", "ct", "text"))
        assertEquals(listOf<Byte>(7, 8, 9), partBytes(1))
        assertEquals(listOf("+15550001|137"), rows("content://mms/addr", "address", "type"))
        assertEquals("Hi there", notes().single().extras.getString(EXTRA_TEXT))
    }

    private fun staged() = File(shadowOf(sms.lastSentMultimediaMessageParams.sentIntent!!).savedIntent.getStringExtra(MmsSentReceiver.EXTRA_PDU_PATH)!!)
    /**
     * Reduces a staged SendReq to its single recipient followed by each part's content type.
     */
    private fun stagedReq() = (PduParser(staged().readBytes(), true).parse() as SendReq).let { r -> listOf(r.to.single().string) + List(r.body.partsNum) { String(r.body.getPart(it).contentType) } }

    @Test fun mmsSendStagesSendReqStoresSentRowsAndCleansUp() {
        val png = File(app.cacheDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        assertFalse(MmsSender.send(app, "+15550002", " ", null))
        assertTrue(MmsSender.send(app, "+15550002", "Hello", null))
        // Even a text-only send carries a SMIL part first.
        assertEquals(listOf("+15550002", "application/smil", "text/plain"), stagedReq())
        val first = staged()
        sms.lastSentMultimediaMessageParams.sentIntent!!.send(app, RESULT_OK, null)
        // Firing the sent intent with RESULT_OK deletes the staged file.
        Harness.waitFor { !first.exists() }
        assertTrue(MmsSender.send(app, "+15550002", "", Uri.fromFile(png)))
        // The PNG attachment is staged as image/jpeg, and the stored part bytes checked below
        // match that.
        assertEquals(listOf("+15550002", "application/smil", "image/jpeg"), stagedReq())
        // Each send leaves one stored row, and both are sent and read.
        assertEquals(listOf("2|1", "2|1"), rows("content://mms", "msg_box", "read"))
        assertEquals(listOf("text/plain|Hello", "image/jpeg|"), rows("content://mms/part", "ct", "text"))
        assertEquals(listOf<Byte>(-1, -40), partBytes(1).take(2))
        // Each message stores the same two address rows, so the pair is expected twice.
        assertEquals(listOf("+15550002|151", "insert-address-token|137").let { it + it }, rows("content://mms/addr", "address", "type"))
    }

    @Test fun readersReturnWhatSenderAndDownloaderStored() {
        assertTrue(MmsSender.send(app, "+15550002", "Out", null))
        // storePdu is called directly instead of through a download, so both messages are stored
        // before the readers run.
        MmsDownloader.storePdu(app, PduParser(retrieveConf("+15550001", "In"), true).parse() as RetrieveConf)
        // Sorting by type puts the incoming message first and the outgoing second.
        val (inMsg, out) = readMmsMessages(app).sortedBy { it.type }
        // The date set in retrieveConf in seconds comes back in milliseconds, 1_700_000_000
        // becoming 1700000000000, and only the image is listed among the parts while the text
        // comes back as the body.
        assertEquals("In 1700000000000 false [image/png]", "${inMsg.body} ${inMsg.date} ${inMsg.read} ${inMsg.parts.map { it.contentType }}")
        assertEquals("Out 2 true", "${out.body} ${out.type} ${out.read}")
        assertEquals(mapOf(inMsg.threadId to "+15550001", out.threadId to "+15550002"), readAllMmsThreadAddresses(app))
        assertEquals(listOf("+15550001", "+15550002"), listOf(inMsg, out).map { readMmsThreadAddress(app, it.threadId) })
    }

    @Test fun respondViaMessageSendsOnlyANonBlankBodyToANumber() {
        fun respond(n: String, t: String) = Robolectric.buildService(RespondViaMessageService::class.java,
            Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:$n")).putExtra(Intent.EXTRA_TEXT, t)).create().startCommand(0, 1).get()
            .let { assertTrue(shadowOf(it).isStoppedBySelf); shadowOf(it.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams }
        assertNull(respond("+15550003", " "))
        // An empty smsto number sends nothing, even with a body.
        assertNull(respond("", "Hi"))
        assertEquals(listOf("+15550003", "On my way"), respond("+15550003", "On my way").let { listOf(it.destinationAddress) + it.parts })
    }
}
