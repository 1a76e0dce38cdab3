package com.zenvilix.honufondailer

import android.content.Context
import android.util.Log

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed snapshots of contacts / call log / SMS threads / whitelist,
 * stored as JSON arrays in [Context.filesDir], plus a per-key sync timestamp
 * in SharedPreferences. [KEY_WHITELIST] stores `{a,b}` pairs.
 */
object SnapshotStore {
    const val KEY_CONTACTS = "contacts"
    const val KEY_CALL_LOG = "call_log"
    const val KEY_SMS_THREADS = "sms_threads"
    const val KEY_WHITELIST = "whitelist"

    private fun file(context: Context, key: String) =
        File(context.filesDir, "snapshot_$key.json")

    /**
     * Epoch millis of the last sync that carried [key] (0 = never synced).
     * Kept in SharedPreferences, apart from the snapshot file itself.
     */
    fun syncedAt(context: Context, key: String): Long =
        context.getSharedPreferences("zenvilix_snapshots", Context.MODE_PRIVATE)
            .getLong("${key}_synced_at", 0L)

    fun setSyncedAt(context: Context, key: String, millis: Long) {
        context.getSharedPreferences("zenvilix_snapshots", Context.MODE_PRIVATE).edit()
            .putLong("${key}_synced_at", millis).apply()
    }

    fun saveObjects(context: Context, key: String, rows: List<JSONObject>) {
        try {
            val arr = JSONArray()
            rows.forEach { arr.put(it) }
            // Replaces the whole file. Errors are only logged, so callers are never told a save
            // failed.
            file(context, key).writeText(arr.toString())
        } catch (e: Exception) {
            Log.d("ZenviLix", "Snapshot save failed for $key: ${e.message}")
        }
    }

    fun loadObjects(context: Context, key: String): List<JSONObject> {
        return try {
            val f = file(context, key)
            // A missing file, unreadable text or non-array JSON all yield an empty list. Callers
            // cannot tell "never saved" from "broken".
            if (!f.exists()) return emptyList()
            val arr = JSONArray(f.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that aren't JSON objects are skipped.
                    runCatching { arr.getJSONObject(i) }.getOrNull()
                        ?.let { add(it) }
                }
            }
        } catch (e: Exception) {
            Log.d("ZenviLix", "Snapshot load failed for $key: ${e.message}")
            emptyList()
        }
    }

    fun savePairs(context: Context, key: String, rows: List<Pair<String, String>>) {
        // Each pair is stored as an object under the keys "a" and "b".
        saveObjects(context, key, rows.map { (a, b) -> JSONObject().put("a", a).put("b", b) })
    }

    fun loadPairs(context: Context, key: String): List<Pair<String, String>> =
        loadObjects(context, key).map { it.optString("a") to it.optString("b") }

    /** Removes a snapshot file and resets its sync stamp. */
    fun clear(context: Context, key: String) {
        // A failed delete is ignored; the stamp is reset either way.
        runCatching { file(context, key).delete() }
        setSyncedAt(context, key, 0L)
    }
}
