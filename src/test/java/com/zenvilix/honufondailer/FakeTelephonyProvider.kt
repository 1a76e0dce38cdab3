/*
 * Each install() creates a separate provider instance, and with it its own in-memory database, for
 * the authorities sms, mms and mms-sms. SMS rows therefore live only in the sms instance, messages
 * and parts in the mms instance, and threads in the mms-sms instance. Query and insert pick the
 * table from the URI, and an inbox or sent path turns into a filter on query or a stored value on
 * insert. Inserts add missing columns, notify observers on the insert URI, and for parts wire
 * file-backed resolver streams that test and app code read and write.
 */
package com.zenvilix.honufondailer

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import com.android.internal.telephony.ISms
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Stands in for the phone's Telephony provider in tests, each table in an in-memory SQLite database:
 * content://sms[/inbox|/sent], content://mms[/inbox|/sent], content://mms[/<id>]/part|addr (part data
 * through the resolver's streams), content://mms-sms/threadID?recipient=... (getOrCreateThreadId), and
 * content://call_log/calls where a test registers it for that authority. Columns a row brings that its table lacks are added.
 */
class FakeTelephonyProvider : ContentProvider() {
    companion object {
        /** Registers the providers, and the phone's SMS service that SmsManager.divideMessage asks. */
        fun install() {
            // Each create() yields a fresh instance with its own tables.
            listOf("sms", "mms", "mms-sms").forEach { Robolectric.buildContentProvider(FakeTelephonyProvider::class.java).create(it) }
            ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() { override fun asBinder() = Binder() })
        }
    }

    private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0)")
        execSQL("CREATE TABLE mms(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0)")
        execSQL("CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT)")
        execSQL("CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)")
        // UNIQUE recipients let INSERT OR IGNORE reuse an existing thread.
        execSQL("CREATE TABLE threads(_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)")
        execSQL("CREATE TABLE call_log(_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, new INTEGER)")
    }

    private fun table(u: Uri) = u.pathSegments.lastOrNull { it == "part" || it == "addr" }
        ?: if (u.authority == "mms-sms") "threads" else u.authority!!
    private fun box(u: Uri) = mapOf("inbox" to 1, "sent" to 2)[u.pathSegments.firstOrNull()]
    private fun boxColumn(u: Uri) = if (u.authority == "sms") "type" else "msg_box"

    override fun onCreate() = true

    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (table(u) == "threads") {
            // Sorting makes the same recipients in any order map to one thread id.
            val recipients = u.getQueryParameters("recipient").sorted().joinToString(" ")
            db.execSQL("INSERT OR IGNORE INTO threads(recipients) VALUES (?)", arrayOf(recipients))
            db.query("threads", arrayOf("_id"), "recipients = ?", arrayOf(recipients), null, null, null)
        } else db.query(table(u), p, listOfNotNull(s?.let { "($it)" }, box(u)?.let { "${boxColumn(u)} = $it" })
            .joinToString(" AND ").ifEmpty { null }, a, null, null, o)

    override fun insert(u: Uri, v: ContentValues?): Uri {
        val t = table(u)
        val values = ContentValues(v).apply {
            box(u)?.let { put(boxColumn(u), it) }
            // content://mms/<id>/part|addr: the message id comes from the path.
            u.pathSegments.firstOrNull()?.toLongOrNull()?.let { put(if (t == "part") "mid" else "msg_id", it) }
        }
        // ALTER TABLE fails for a column that already exists and the failure is swallowed, so only
        // new columns are added, without a type.
        values.keySet().forEach { runCatching { db.execSQL("ALTER TABLE $t ADD COLUMN $it") } }
        val id = db.insert(t, null, values)
        val cr = context!!.contentResolver
        // Lets open content observers, such as a conversation screen, reload.
        cr.notifyChange(u, null)
        if (t != "part") return ContentUris.withAppendedId(u, id)
        // A part's data is a file, read and written through the resolver's streams.
        val part = ContentUris.withAppendedId(Uri.parse("content://mms/part"), id)
        val f = File(context!!.cacheDir, "mms_part_$id")
        shadowOf(cr).registerOutputStreamSupplier(part) { f.outputStream() }
        shadowOf(cr).registerInputStreamSupplier(part) { f.inputStream() }
        return part
    }

    /**
     * Update and delete use the caller's selection only; an inbox or sent path adds no filter
     * here.
     */
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = db.update(table(u), v, s, a)
    override fun delete(u: Uri, s: String?, a: Array<String>?) = db.delete(table(u), s, a)
    override fun getType(u: Uri): String? = null
}
