package com.zenvilix.honufondailer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Per-call status signals pulled from the server and cached locally, both in
// memory and in an on-disk snapshot.
object CallStatus {
    private const val API_BASE = "https://api.dialer.example"
    private const val SNAPSHOT_KEY = "call_status"

    // Maximum distance between a call and a status entry for them to match.
    private const val MATCH_WINDOW_MS = 5 * 60 * 1000L

    /**
     * atMillis is epoch milliseconds parsed from a UTC server timestamp. action is an empty string
     * when the server omits it.
     */
    data class Entry(val number: String, val atMillis: Long, val code: String, val action: String)

    /**
     * Readers never see a half-built list because refresh assigns a whole new list here and never
     * mutates one in place. Volatile makes that swap visible across threads.
     */
    @Volatile
    private var cache: List<Entry> = emptyList()

    /**
     * Server timestamps are UTC, and the same instance both builds the query and parses replies.
     */
    private val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // Seeds the in-memory cache from the on-disk snapshot if it is still empty.
    fun load(context: Context) {
        // Returns early so a stale disk snapshot never overwrites data that refresh already
        // loaded.
        if (cache.isNotEmpty()) return
        cache = SnapshotStore.loadObjects(context, SNAPSHOT_KEY).mapNotNull { j ->
            runCatching {
                // A malformed row is dropped on its own instead of failing the whole load.
                Entry(j.getString("number"), j.getLong("at"), j.getString("code"), j.optString("action"))
            }.getOrNull()
        }
    }

    // Returns the status entry for a call to `number` whose timestamp is within the
    // matching window of `callDateMillis` and closest to it, or null if we have
    // nothing recorded.
    fun forCall(number: String, callDateMillis: Long): Entry? {
        if (number.isBlank()) return null
        // Only the last 10 characters are compared, so "+15551234567" and "5551234567" match.
        val key = number.takeLast(10)
        // When two entries are equally close, minByOrNull keeps the first one.
        return cache
            .filter { it.number.takeLast(10) == key && abs(it.atMillis - callDateMillis) <= MATCH_WINDOW_MS }
            .minByOrNull { abs(it.atMillis - callDateMillis) }
    }

    // Fetches the last 30 days of statuses, atomically replaces the cache, and
    // persists the snapshot. Runs on a background thread; calls onDone on the main
    // thread when fresh data has landed (so callers can re-render).
    fun refresh(context: Context, onDone: (() -> Unit)? = null) {
        val token = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE).getString("token", "") ?: return
        if (token.isEmpty()) return
        thread {
            try {
                // 30 days is 2,592,000,000 ms. The 30L keeps the product in Long.
                val since = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
                val url = "$API_BASE/call_status_since?since=" +
                    URLEncoder.encode(synchronized(utcFormat) { utcFormat.format(java.util.Date(since)) }, "UTF-8")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // A 4xx or 5xx response throws here, which leaves the cache and snapshot
                // untouched.
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }

                val arr = JSONObject(body).optJSONArray("entries") ?: JSONArray()
                val entries = ArrayList<Entry>()
                val snapshot = ArrayList<JSONObject>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val code = o.optString("code", "")
                    if (code.isBlank()) continue
                    // Entries whose timestamp can't be parsed are skipped, just like those with a
                    // blank code.
                    val at = runCatching { synchronized(utcFormat) { utcFormat.parse(o.optString("timestamp")) }?.time }.getOrNull() ?: continue
                    val number = o.optString("number", "")
                    val action = o.optString("action", "")
                    entries.add(Entry(number, at, code, action))
                    snapshot.add(JSONObject().put("number", number).put("at", at).put("code", code).put("action", o.optString("action", "")))
                }
                // The cache is replaced before saving. If saving throws, the new cache stays but
                // onDone is not posted.
                cache = entries
                SnapshotStore.saveObjects(context, SNAPSHOT_KEY, snapshot)
                CrashReporter.log("SYNC", "call status: ${entries.size} entries")
                // Posted to the main looper so onDone can touch views.
                if (onDone != null) Handler(Looper.getMainLooper()).post { onDone() }
            } catch (e: Exception) {
                Log.d("Dialer", "Call status refresh failed: ${e.message}")
            }
        }
    }

    // Maps a status code string (e.g. "RB") to its icon (vector) and color, in
    // display order.
    fun iconsFor(code: String): List<Pair<Int, Int>> {
        // Unknown characters are dropped, so "RXB" yields two icons in that order.
        val lightBlue = 0xFF8AD4E8.toInt()
        return code.mapNotNull { c ->
            when (c) {
                'V' -> R.drawable.ic_voicemail to lightBlue
                'R' -> R.drawable.ic_call_missed to 0xFFE74C3C.toInt()
                'C' -> R.drawable.ic_call_waiting to 0xFF8888AA.toInt()
                'S' -> R.drawable.ic_verified to lightBlue
                'D' -> R.drawable.ic_call_rejected to 0xFFF1C40F.toInt()
                'B' -> R.drawable.ic_shield to 0xFFE74C3C.toInt()
                else -> null
            }
        }
    }
}
