package com.zenvilix.honufondailer

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric

/** The phone's SMS/MMS provider (authorities sms, mms, mms-sms), which Robolectric lacks, over SQLite. */
class FakeTelephonyProvider : ContentProvider() {
    companion object {
        fun install() = listOf("sms", "mms", "mms-sms").forEach {
            Robolectric.buildContentProvider(FakeTelephonyProvider::class.java).create(it)
        }
    }

    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.openOrCreateDatabase(context!!.getDatabasePath("telephony.db").apply { parentFile?.mkdirs() }, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER)")
            execSQL("CREATE TABLE IF NOT EXISTS mms(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER, ct_t TEXT, sub TEXT, sub_cs INTEGER)")
            execSQL("CREATE TABLE IF NOT EXISTS part(_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, cl TEXT, cid TEXT, text TEXT)")
            execSQL("CREATE TABLE IF NOT EXISTS addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
            execSQL("CREATE TABLE IF NOT EXISTS threads(_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)")
        }
    }

    /** Table and fixed column values for a Uri: sms[/inbox|/sent], mms, mms/N/part, mms/part[/N], mms/N/addr, mms/addr. */
    private fun route(u: Uri): Pair<String, ContentValues> {
        val s = u.pathSegments
        val fixed = ContentValues()
        val table = when (u.authority) {
            "sms" -> { when (s.firstOrNull()) { "inbox" -> fixed.put("type", 1); "sent" -> fixed.put("type", 2) }; "sms" }
            else -> when {
                s.size >= 2 && s[1] == "part" -> { fixed.put("mid", s[0].toLong()); "part" }
                s.size >= 2 && s[1] == "addr" -> { fixed.put("msg_id", s[0].toLong()); "addr" }
                s.firstOrNull() == "part" || s.firstOrNull() == "addr" -> s[0]
                else -> "mms"
            }
        }
        return table to fixed
    }

    private fun idSelection(u: Uri, sel: String?): String? {
        val id = u.lastPathSegment?.toLongOrNull() ?: return sel
        if (u.pathSegments.size > 2 || (u.pathSegments.size == 2 && u.pathSegments[1] in listOf("part", "addr"))) return sel
        return "_id = $id" + (sel?.let { " AND ($it)" } ?: "")
    }

    override fun onCreate() = true

    override fun query(u: Uri, p: Array<String>?, sel: String?, args: Array<String>?, order: String?): android.database.Cursor {
        if (u.authority == "mms-sms") {
            val key = u.getQueryParameters("recipient").sorted().joinToString(" ")
            db.execSQL("INSERT OR IGNORE INTO threads(recipients) VALUES (?)", arrayOf(key))
            return db.rawQuery("SELECT _id FROM threads WHERE recipients = ?", arrayOf(key))
        }
        val (table, fixed) = route(u)
        var where = idSelection(u, sel)
        if (fixed.containsKey("type") && table == "sms") where = "type = ${fixed.getAsInteger("type")}" + (where?.let { " AND ($it)" } ?: "")
        val limit = order?.substringAfter(" LIMIT ", "")?.ifEmpty { null }
        return db.query(table, p, where, args, null, null, order?.substringBefore(" LIMIT "), limit)
    }

    override fun insert(u: Uri, v: ContentValues?): Uri {
        val (table, fixed) = route(u)
        val values = ContentValues(v ?: ContentValues()).apply { putAll(fixed) }
        val id = db.insertOrThrow(table, null, values)
        return if (table == "part") Uri.parse("content://mms/part/$id") else ContentUris.withAppendedId(Uri.parse("content://${u.authority}"), id)
    }

    override fun update(u: Uri, v: ContentValues?, sel: String?, args: Array<String>?) =
        db.update(route(u).first, v, idSelection(u, sel), args)

    override fun delete(u: Uri, sel: String?, args: Array<String>?) = db.delete(route(u).first, idSelection(u, sel), args)

    override fun getType(u: Uri): String? = null

    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor {
        val f = File(context!!.filesDir, "part_${u.lastPathSegment}")
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }
}
