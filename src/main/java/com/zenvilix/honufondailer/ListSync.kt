package com.zenvilix.honufondailer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * Background snapshot builder for the contacts and call log lists.
 *
 * Slow ContentResolver work happens here ahead of time, `ContentObserver`s
 * keep the snapshots fresh, and the UI reads the stored snapshots.
 */
object ListSync {
    /** Contact deletion tombstones are only kept for 30 days, so a cut-off
     *  older than this cannot trust the delta and must start over. */
    private const val DELETED_CONTACTS_RETENTION_MS = 30L * 24 * 60 * 60 * 1000

    private val handler = Handler(Looper.getMainLooper())
    private val observers = mutableListOf<Pair<Uri, ContentObserver>>()
    @Volatile
    private var callLogSyncing = false
    @Volatile
    private var contactsSyncing = false

    /** SMS/MMS or contacts changed since the last [markSmsClean]. */
    @Volatile
    var smsDirty = true
        private set

    fun markSmsClean() { smsDirty = false }

    fun markSmsDirty() { smsDirty = true }

    fun contacts(context: Context): List<Pair<String, String>> = SnapshotStore.loadPairs(context, "contacts")

    fun callLog(context: Context): List<CallLogRowData> =
        SnapshotStore.loadObjects(context, "call_log").map {
            CallLogRowData(
                num = it.optString("num"),
                name = it.optString("name").ifBlank { null },
                type = it.optInt("type"),
                date = it.optLong("date")
            )
        }

    /** Register observers and do the first sync. */
    fun start(context: Context) {
        val app = context.applicationContext
        // Capture an application context (not the Activity) so the observer
        // callbacks cannot keep a destroyed Activity alive.
        register(app, ContactsContract.Contacts.CONTENT_URI) { syncContacts(app) }
        // A second observer on the same URI marks SMS dirty, separate from the one that triggers
        // the contacts sync.
        register(app, ContactsContract.Contacts.CONTENT_URI) { smsDirty = true }
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_SMS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // The SMS and MMS observers are registered only when READ_SMS is already granted when
            // start runs.
            register(app, Uri.parse("content://sms")) { smsDirty = true }
            register(app, Uri.parse("content://mms")) { smsDirty = true }
        }
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CALL_LOG)
            == PackageManager.PERMISSION_GRANTED
        ) {
            register(app, CallLog.Calls.CONTENT_URI) { syncCallLog(app) }
        }
        syncContacts(app)
        syncCallLog(app)
    }

    fun syncCallLog(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Overlapping requests are dropped; a change seen during a run is not queued for another
        // pass.
        if (callLogSyncing) return
        callLogSyncing = true
        thread {
            try {
                val rows = mutableListOf<CallLogRowData>()
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE),
                    null, null, "${CallLog.Calls.DATE} DESC"
                )?.use { cursor ->
                    val numIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                    val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)
                    val nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                    val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
                    // Capped at 5000 rows so a very long device log does not
                    // turn every resolver change into an unbounded pass.
                    var i = 0
                    // The cap check comes after moveToNext, so at most 5000 rows are added.
                    while (cursor.moveToNext() && i < 5000) {
                        rows.add(CallLogRowData(
                            num = cursor.getString(numIdx) ?: "Unknown",
                            name = cursor.getString(nameIdx)?.ifBlank { null },
                            type = cursor.getInt(typeIdx),
                            date = if (dateIdx >= 0) cursor.getLong(dateIdx) else 0L
                        ))
                        i++
                    }
                }
                val json = rows.map {
                    // A null name is written as "" and read back as null through ifBlank in
                    // callLog.
                    org.json.JSONObject().put("num", it.num).put("name", it.name ?: "")
                        .put("type", it.type).put("date", it.date)
                }
                // The "call_log" key must match the one read by callLog(), and "contacts" must
                // match for contacts().
                SnapshotStore.saveObjects(context, "call_log", json)
                CrashReporter.log("SYNC", "call log -> ${rows.size} rows")
            } catch (e: Exception) {
                Log.e("ZenviLix", "Call log sync failed", e)
            } finally {
                // The flag is reset in finally so a failed run does not block every later sync.
                callLogSyncing = false
            }
        }
    }

    private fun register(context: Context, uri: Uri, onChange: () -> Unit) {
        try {
            // Observers use the main-looper handler, so onChange runs on the main thread, and each
            // sync spawns its own thread.
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) = onChange()
            }
            context.contentResolver.registerContentObserver(uri, true, observer)
            // Observers are kept so stop can unregister them. A registration that throws is logged
            // and not recorded.
            observers.add(uri to observer)
        } catch (e: Exception) {
            Log.d("ZenviLix", "Observer registration failed for $uri: ${e.message}")
        }
    }

    fun stop(context: Context) {
        // runCatching lets one failed unregister leave the rest to proceed.
        observers.forEach { (_, observer) ->
            runCatching { context.contentResolver.unregisterContentObserver(observer) }
        }
        observers.clear()
    }

    /**
     * Re-read the contacts provider off the main thread and replace the persisted
     * snapshot. [onDone] runs on the main thread when this sync run ends, also
     * after a failure. If a sync is already running, this call does nothing.
     */
    fun syncContacts(context: Context, onDone: (() -> Unit)? = null) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return
        // Overlapping requests are dropped rather than queued, so a change arriving mid-run is not
        // picked up by this call.
        if (contactsSyncing) return
        contactsSyncing = true
        thread {
            var handedOn = false
            try {
                // Delta sync: only phone rows whose contact changed since our
                // last snapshot are re-read.
                val cut = SnapshotStore.syncedAt(context, "contacts")
                val previous = SnapshotStore.loadPairs(context, "contacts")
                // A cut-off past the deleted-contacts retention window cannot
                // see tombstones anymore -- reconcile from scratch.
                val tooOld = cut > 0 &&
                    System.currentTimeMillis() - cut > DELETED_CONTACTS_RETENTION_MS
                // A full read happens when there has never been a sync (cut is 0), the snapshot is
                // empty, or the cut-off is past retention. For example, a cut-off 31 days old is
                // 2,678,400,000 ms, which exceeds the 2,592,000,000 ms window.
                val full = cut == 0L || previous.isEmpty() || tooOld
                if (tooOld) {
                    CrashReporter.log("SYNC", "contacts last synced beyond delete-log retention -- full re-read")
                }
                val byKey = LinkedHashMap<String, Pair<String, String>>()
                // A delta run starts from the previous pairs, keyed like the rows read below, so
                // changed rows overwrite entries with a matching key and untouched contacts carry over.
                if (!full) previous.forEach { byKey[contactKey(it.first, it.second)] = it }
                var newCut = cut
                val selection = if (full) null else "$RAW_CONTACT_TS > ?"
                val args = if (full) null else arrayOf(cut.toString())
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        RAW_CONTACT_TS
                    ),
                    selection, args,
                    "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
                )?.use { cursor ->
                    val n = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val p = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val tsIdx = cursor.getColumnIndex(RAW_CONTACT_TS)
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(n) ?: continue
                        val num = cursor.getString(p) ?: continue
                        // Keyed by the digits-only number; the stored pair keeps it as shown.
                        byKey[contactKey(name, num)] = name to num
                        // The new cut-off is the largest resolver timestamp seen, never lower than
                        // the old cut.
                        if (tsIdx >= 0) newCut = maxOf(newCut, cursor.getLong(tsIdx))
                    }
                }
                if (!full) {
                    // Deleted contacts no longer appear above. The snapshot has
                    // no ids to match a tombstone against, so any deletion since
                    // the cut-off forces a full re-read.
                    context.contentResolver.query(
                        ContactsContract.DeletedContacts.CONTENT_URI,
                        arrayOf("contact_deleted_timestamp"),
                        "contact_deleted_timestamp > ?",
                        arrayOf(cut.toString()),
                        null
                    )?.use { cursor ->
                        if (cursor.count > 0) byKey.clear()
                    }
                    if (byKey.isEmpty()) {
                        // Drop the snapshot and start over with a full read.
                        SnapshotStore.clear(context, "contacts")
                        // The flag is cleared before the recursive call, otherwise the guard at
                        // the top would drop that call.
                        contactsSyncing = false
                        syncContacts(context, onDone)
                        handedOn = true
                        return@thread
                    }
                }
                // The merged map holds old entries followed by delta rows, so the provider's
                // ordering is lost and the list is re-sorted here without regard to case.
                val sorted = byKey.values.sortedBy { it.first.lowercase() }
                // Resolver max()/now, not wall-clock-before: writes that land
                // while we read carry later timestamps and stay above the next
                // cut, so a burst straddling the read is never lost.
                SnapshotStore.savePairs(context, "contacts", sorted)
                SnapshotStore.setSyncedAt(
                    context, "contacts",
                    if (newCut > 0) newCut else System.currentTimeMillis()
                )
                CrashReporter.log("SYNC", "contacts ${if (full) "full" else "delta"} -> ${sorted.size} rows")
            } catch (e: Exception) {
                Log.e("ZenviLix", "Contacts sync failed", e)
            } finally {
                // A run handed on to the full re-read leaves the flag and onDone to that run.
                if (!handedOn) {
                    contactsSyncing = false
                    // onDone is posted to the main looper, so callers may touch the UI from it.
                    onDone?.let { done -> handler.post { done() } }
                }
            }
        }
    }

    /** A contact row's key in a sync: its name and the number's digits and "+". */
    private fun contactKey(name: String, number: String) = "$name|${number.replace(Regex("[^0-9+]"), "")}"

    private const val RAW_CONTACT_TS = "contact_last_updated_timestamp"
}
