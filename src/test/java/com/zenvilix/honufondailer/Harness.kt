package com.zenvilix.honufondailer

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import backend.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared test set-up: permissions, waiting on background work, the backend and token stand-ins. */
object Harness {
    fun app(): Application = RuntimeEnvironment.getApplication()

    fun grant(vararg permissions: String) = shadowOf(app()).grantPermissions(*permissions)

    /** Runs the main looper until [cond] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    /** The backend stand-in, started, emptied, and reachable through the app's https URLs. */
    fun backend(): BackendStandIn {
        BackendStandIn.start()
        BackendStandIn.redirectHttps()
        BackendStandIn.reset()
        return BackendStandIn
    }

    fun token(token: String) {
        app().getSharedPreferences("zenvilix", 0).edit().putString("token", token).commit()
    }

    /** Registers the blocker app's token provider answering one row. */
    fun tokenProvider(token: String, email: String, tier: String) {
        TokenProvider.row = arrayOf(token, email, tier)
        Robolectric.buildContentProvider(TokenProvider::class.java).create("com.zenvilix.app.tokenprovider")
    }

    class TokenProvider : ContentProvider() {
        companion object { var row = arrayOf("", "", "") }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("token", "email", "tier")).apply { addRow(row) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
