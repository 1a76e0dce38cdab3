/*
 * Screens each incoming call before it rings and answers Telecom with a CallResponse. A call with
 * no usable ten-character number is rejected. When no token is stored, the call is allowed
 * outright. Otherwise the number is checked against a remote endpoint on a worker thread, and the
 * returned text decides the outcome: "B" rejects silently, "Unknown" rejects but stays visible,
 * and anything else, including a failed request, allows the call.
 */
package com.zenvilix.honufondailer

import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Intercepts incoming calls before they ring. Blocks "B" and "Unknown" numbers
 * at the Telecom layer using standard CallScreeningService.
 */
class HonuScreeningService : CallScreeningService() {

    private val API_BASE = "https://api.callcheck.example"

    override fun onScreenCall(callDetails: Call.Details) {
        val prefs = applicationContext.getSharedPreferences("zenvilix", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val raw = callDetails.handle?.schemeSpecificPart
        // Every "+1" is removed, then the last ten characters are kept, and fewer than ten gives
        // null. "+15551234567" becomes "5551234567", while "611" gives null and is rejected below.
        val number = raw?.replace("+1", "")?.takeLast(10)?.takeIf { it.length == 10 }

        // -------------------------------------------------------------------------
        // Case 1: No caller ID — reject, not whitelisted
        // -------------------------------------------------------------------------
        if (number == null) {
            val response = CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .build()
            respondToCall(callDetails, response)
            Log.d("SCREEN", "No caller ID (raw='$raw') - rejecting, not whitelisted")
            return
        }

        // -------------------------------------------------------------------------
        // Case 2: No token — allow
        // -------------------------------------------------------------------------
        if (token == null) {
            Log.d("SCREEN", "No token synced - allowing $number")
            // An empty builder gives a response that neither disallows nor rejects.
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        // -------------------------------------------------------------------------
        // Case 3: Full check against API on a background thread.
        // -------------------------------------------------------------------------
        // respondToCall is called on every path of this thread, including failures, so the
        // screening request always gets an answer.
        thread {
            // Stays "error" if anything below throws, which falls through to allowing the call.
            var status = "error"
            try {
                val url = URL("$API_BASE/check?number=${URLEncoder.encode(number, "UTF-8")}")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Connect and read each wait up to 3 s, so a slow server can delay the answer by
                // about 6 s.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // The inner finally disconnects even when reading fails; a status of 400 or above
                // throws from inputStream and lands in the catch.
                status = try { conn.inputStream.bufferedReader().use { it.readText().trim() } } finally { conn.disconnect() }
                Log.d("SCREEN", "Check $number -> $status")
            } catch (e: Exception) {
                Log.d("SCREEN", "Check error: ${e.message} - allowing call")
            }

            val block = status in listOf("B", "Unknown")
            val response = CallResponse.Builder().apply {
                if (block) {
                    setDisallowCall(true)
                    setRejectCall(true)
                    // Only "B" also skips the call log and the missed-call notification; an
                    // "Unknown" call is rejected but still logged and notified.
                    if (status == "B") {
                        setSkipCallLog(true)
                        setSkipNotification(true)
                    }
                } else {
                    setDisallowCall(false)
                    setRejectCall(false)
                }
            }.build()
            Log.d("SCREEN", "$number status=$status block=$block")
            respondToCall(callDetails, response)
        }
    }
}
