/*
 * Pulls personal ring and do-not-disturb settings, plus a list of DND-exempt numbers, from a
 * server on a background thread and writes them into the "zenvilix" SharedPreferences. refresh
 * needs a stored bearer token. Both requests must succeed before anything is written, so if either
 * one fails, all previous values stay as they were. After writing, it compares the old and new
 * whitelist_version and only reports a change through the optional callback, on the main thread.
 */
package com.zenvilix.honufondailer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * 개인 설정(링 시간·방해금지)과 DND 예외 번호 목록을 서버에서 받아
 * SharedPreferences 로 동기화한다. whitelist_version 이 바뀌면
 * 메인 스레드에서 콜백을 호출한다.
 */
object SettingsSync {
    private const val API_BASE = "https://api.voip-dialer.example"

    fun refresh(context: Context, onWhitelistChanged: (() -> Unit)? = null) {
        val prefs = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        // With no stored token nothing is fetched, nothing is written and the callback never
        // fires.
        if (token.isEmpty()) return

        thread {
            try {
                val settings = fetchUserSettings(token)
                val exempt = fetchExemptNumbers(token)
                // The old version is read before the edit below overwrites it. For example, old
                // "3" and new "4" triggers the callback, while a new "" is stored but reports
                // nothing.
                val oldVer = prefs.getString("whitelist_version", "") ?: ""
                val newVer = settings.optString("whitelist_version", "")

                // Missing server fields fall back to these defaults: ring_duration 0, DND off, and
                // a 22:00 to 08:00 window.
                prefs.edit()
                    .putInt("ring_duration", settings.optInt("ring_duration", 0))
                    .putString("ring_duration_until", settings.optString("ring_duration_until", ""))
                    .putBoolean("dnd_enabled", settings.optBoolean("dnd_enabled", false))
                    .putString("dnd_start", settings.optString("dnd_start", "22:00"))
                    .putString("dnd_end", settings.optString("dnd_end", "08:00"))
                    .putString("dnd_until", settings.optString("dnd_until", ""))
                    .putStringSet("dnd_exempt_numbers", exempt)
                    .putString("whitelist_version", newVer)
                    .apply()

                // 버전이 바뀌었으면 콜백으로 알린다.
                if (newVer.isNotEmpty() && newVer != oldVer) {
                    CrashReporter.log(
                        "SYNC", "whitelist version $oldVer -> $newVer")
                    // The callback is posted, so it runs on the main looper after this thread has
                    // already finished the write.
                    onWhitelistChanged?.let { cb ->
                        Handler(Looper.getMainLooper()).post { cb() }
                    }
                }
            } catch (_: Exception) {
                // 실패 시 기존 설정 유지
            }
        }
    }

    private fun fetchUserSettings(token: String): JSONObject {
        val connection = (URL("$API_BASE/user_settings").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 8000
            readTimeout = 8000
        }
        // Reading inputStream throws on an HTTP error status, and that skips the whole sync;
        // disconnect runs in either case.
        val response = try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
        return JSONObject(response)
    }

    private fun fetchExemptNumbers(token: String): Set<String> {
        val connection = (URL("$API_BASE/dnd_exempt_list").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 8000
            readTimeout = 8000
        }
        val response = try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
        val arr = JSONArray(response)
        val result = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            // Entries with no number or an empty one are dropped, and repeated numbers collapse
            // into one set entry.
            val number = arr.getJSONObject(i).optString("number", "")
            if (number.isNotEmpty()) result.add(number)
        }
        return result
    }
}
