/*
 * Robolectric tests of ConversationActivity over FakeTelephonyProvider's in-memory SMS and MMS
 * tables. Helpers insert SMS rows into a box, open the activity for one address, and collect the
 * texts and buttons under its window. Each test first writes rows or posts a notification, then
 * opens the activity. It waits with Harness.waitFor until the expected text shows, and checks the
 * provider, the SmsManager shadows or the notifications. The fake providers must be installed
 * before any row is written, which setUp does for every test.
 */
package com.zenvilix.honufondailer

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.SendReq
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {
    private val app = Harness.app()
    private val cr = app.contentResolver
    /**
     * The conversation address used by every test unless a test opens another thread.
     */
    private val a = "5551234"

    @Before fun setUp() {
        FakeTelephonyProvider.install()
    }

    /**
     * Rows are unread and take their thread id from getOrCreateThreadId, which the fake answers
     * from its threads table; the box path sets type 1 for inbox or 2 for sent.
     */
    private fun sms(to: String, body: String, date: Long, box: String = "inbox") =
        cr.insert(Uri.parse("content://sms/$box"), ContentValues().apply {
            put("thread_id", Telephony.Threads.getOrCreateThreadId(app, to)); put("address", to)
            put("body", body); put("date", date); put("read", 0)
        })

    private fun open(i: Intent = Intent(app, ConversationActivity::class.java).putExtra("address", a)) =
        Robolectric.buildActivity(ConversationActivity::class.java, i).setup().get()

    private fun all(act: Activity) = Harness.views(act.window.decorView)
    /**
     * Buttons and EditTexts are TextViews too, so they are left out to keep only shown message and
     * header text.
     */
    private fun texts(act: Activity) =
        all(act).filter { it is TextView && it !is Button && it !is EditText }.map { (it as TextView).text.toString() }
    private fun button(act: Activity, label: String) = all(act).first { it is Button && it.text == label } as Button

    /**
     * An 8×8 PNG used as picture data for MMS parts and attachments.
     */
    private fun png(): ByteArray = java.io.ByteArrayOutputStream()
        .also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test fun showsThreadInOrderMarksReadAndClearsNotification() {
        val now = System.currentTimeMillis()
        sms(a, "first", now - 3000)
        val mid = cr.insert(Uri.parse("content://mms"), ContentValues().apply {
            put("thread_id", Telephony.Threads.getOrCreateThreadId(app, a))
            // MMS dates are stored in seconds while SMS dates are in milliseconds, so the expected
            // order first, caption, last only holds if the activity brings both onto one scale.
            put("date", (now - 2000) / 1000); put("msg_box", 1); put("read", 0)
        })!!.lastPathSegment
        val img = cr.insert(Uri.parse("content://mms/$mid/part"), ContentValues().apply { put("ct", "image/png") })!!
        // The part's data goes through the resolver stream the fake registered for the returned
        // part URI.
        cr.openOutputStream(img)!!.use { it.write(png()) }
        cr.insert(Uri.parse("content://mms/$mid/part"), ContentValues().apply { put("ct", "text/plain"); put("text", "caption") })
        sms(a, "last", now - 500, "sent")
        // Posted now so the test can check that opening the thread cancels it.
        SmsDeliverReceiver.postIncomingMessageNotification(app, a, "first")

        val act = open()
        Harness.waitFor { "last" in texts(act) }
        // The first text is the header showing the address.
        assertEquals(a, texts(act)[0])
        assertEquals(listOf("first", "caption", "last"), texts(act).filter { it in setOf("first", "caption", "last") })
        assertEquals(1, all(act).count { it is ImageView && it !is Button && it.drawable != null })
        // Opening the thread marks every unread SMS and MMS row read.
        for (u in listOf("content://sms", "content://mms"))
            cr.query(Uri.parse(u), null, "read = 0", null, null)!!.use { assertEquals(0, it.count) }
        // Message notifications use ids 2000–2999; none may remain.
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.activeNotifications.none { it.id in 2000..2999 })

        sms(a, "arrived", now)
        // Signalling an arrival makes the already-open activity reload and show the new row.
        SmsDeliverReceiver.signalMessageArrived(now)
        Harness.waitFor { "arrived" in texts(act) }
    }

    @Test fun replyGoesToSmsManagerAndSentBox() {
        val act = open()
        all(act).filterIsInstance<EditText>().first().setText("hello")
        button(act, "Send").performClick()
        val sms = shadowOf(act.getSystemService(SmsManager::class.java))
        // Waits for both the send call and the reply appearing in the thread.
        Harness.waitFor { sms.lastSentMultipartTextMessageParams != null && "hello" in texts(act) }
        assertEquals(a, sms.lastSentMultipartTextMessageParams.destinationAddress)
        cr.query(Telephony.Sms.Sent.CONTENT_URI, arrayOf("address"), "body = ?", arrayOf("hello"), null)!!
            .use { it.moveToFirst(); assertEquals(a, it.getString(0)) }
    }

    @Test fun pictureReplySendsMmsAndEmptyReplySendsNothing() {
        val act = open()
        val send = button(act, "Send")
        val text = shadowOf(act.getSystemService(SmsManager::class.java))
        // Multimedia sends are checked on the default SmsManager's shadow, separately from the
        // activity's text shadow.
        val mms = shadowOf(SmsManager.getDefault())
        send.performClick()
        // Runs the main looper once so any send triggered by the empty reply would already be
        // recorded.
        Harness.waitFor { true }
        assertNull(text.lastSentMultipartTextMessageParams)
        assertNull(mms.lastSentMultimediaMessageParams)

        button(act, "📎").performClick()
        // The attach button starts a GET_CONTENT pick for a result, which the test answers with a
        // file URI.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val pic = File(app.cacheDir, "pic.png").apply { writeBytes(png()) }
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        all(act).filterIsInstance<EditText>().first().setText("look")
        send.performClick()
        Harness.waitFor { mms.lastSentMultimediaMessageParams != null }
        // The PDU is read back through the content URI handed to sendMultimediaMessage and parsed
        // as a SendReq, whose first recipient must be the thread address.
        val pdu = cr.openInputStream(mms.lastSentMultimediaMessageParams.contentUri)!!.use { it.readBytes() }
        assertEquals(a, (PduParser(pdu, true).parse() as SendReq).to[0].string)
        // A picture reply with text goes out as one MMS only, with no separate SMS.
        assertNull(text.lastSentMultipartTextMessageParams)
    }

    @Test fun smstoOpensThatThread() {
        val b = "5559876"
        sms(a, "for a", 1000)
        sms(b, "for b", 2000)
        // An ACTION_SENDTO smsto: URI, with no address extra, selects thread b.
        val act = open(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$b")))
        Harness.waitFor { "for b" in texts(act) }
        assertEquals(b, texts(act)[0])
        assertTrue("for a" !in texts(act))
    }
}
