package com.zenvilix.honufondailer

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/** Tells the backend about call events; best-effort, failures are only logged. */
object CallEventReporter {
    private const val API_BASE = "https://api.dialer.example"

    /** The user is now in a call (true) or no longer in one (false). */
    fun reportInCall(context: Context, inCall: Boolean) {
        post(context, "/in_call?in_call=$inCall")
    }

    /** A ringing call from [number] was auto-rejected after the ring duration. */
    fun reportRingTimeout(context: Context, number: String) {
        post(context, "/ring_timeout?number=${URLEncoder.encode(number, "UTF-8")}")
    }

    private fun post(context: Context, endpoint: String) {
        // An empty token counts as logged out: nothing is sent.
        val token = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE).getString("token", "") ?: ""
        if (token.isEmpty()) return
        thread {
            try {
                val conn = (URL("$API_BASE$endpoint").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    connect()
                }
                val code = try { conn.responseCode } finally { conn.disconnect() }
                if (code !in 200..299) CrashReporter.log("API", "POST $endpoint -> $code")
            } catch (e: Exception) {
                CrashReporter.log("API", "POST $endpoint failed: ${e.message}")
            }
        }
    }
}
