package com.zenvilix.honufondailer

import android.content.Context
import android.net.Uri

/**
 * Reads the dialer token (and email/tier) from the blocker app's
 * ContentProvider and caches it in SharedPreferences ("zenvilix").
 */
object TokenSync {
    private val CONTENT_URI = Uri.parse("content://com.zenvilix.app.tokenprovider/token")

    /**
     * Like [trySyncVerbose] but never throws -- returns the token, or null if
     * anything went wrong.
     */
    fun trySync(context: Context): String? =
        runCatching { querySync(context) }.getOrNull()

    /**
     * Returns the token (and caches email/tier) or fails with the reason.
     */
    fun trySyncVerbose(context: Context): Result<String> = runCatching {
        querySync(context) ?: error(
            "Blocker app returned no token -- is it installed and logged in?",
        )
    }

    private fun querySync(context: Context): String? {
        val cursor = context.contentResolver.query(CONTENT_URI, null, null, null, null)
            ?: error("TokenProvider query returned null -- blocker app not installed, or provider/permission mismatch")
        return cursor.use {
            // With no row or a blank token, nothing is cached and earlier cached values stay.
            if (!it.moveToFirst()) return@use null
            val token = it.getString(it.getColumnIndexOrThrow("token"))
            if (token.isNullOrBlank()) return@use null
            // Email and tier are optional; a missing column is stored as "".
            val email = runCatching { it.getString(it.getColumnIndexOrThrow("email")) }.getOrNull().orEmpty()
            val tier = runCatching { it.getString(it.getColumnIndexOrThrow("tier")) }.getOrNull().orEmpty()
            context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE).edit()
                .putString("token", token)
                .putString("email", email)
                .putString("tier", tier)
                .apply()
            token
        }
    }
}
