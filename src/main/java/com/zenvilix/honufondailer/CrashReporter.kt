/*
 * Records uncaught exceptions and a trail of timestamped log entries to files in the app's private
 * storage, and later posts them to a server. install puts a handler in front of whatever default
 * handler existed, so crash text, device details and breadcrumbs are appended to a file before the
 * previous handler runs. log keeps the newest 200 entries in memory and appends each one to a file
 * on a single background executor. setContext must be called before breadcrumbs can reach disk.
 * uploadPending sends crash text plus breadcrumbs when a stored token exists, and clears only the
 * crash file after a 2xx reply.
 */
package com.zenvilix.honufondailer

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.concurrent.thread

object CrashReporter {

    private const val CRASH_FILE      = "zenvilix_dialer_crash.txt"
    private const val BREADCRUMB_FILE = "zenvilix_dialer_breadcrumbs.txt"
    /**
     * Size cap for both files: once a file passes 200,000 bytes it is emptied before the next
     * append, so a 250,000-byte file restarts holding only the new entry.
     */
    private const val MAX_BYTES = 200_000L

    /**
     * SimpleDateFormat is not thread-safe, so every use below locks on it.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private fun crashFile(ctx: Context) = File(ctx.filesDir, CRASH_FILE)

    fun install(ctx: Context) {
        // Captured before replacing, so the crash still reaches the earlier handler after it has
        // been recorded.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val pkgInfo = runCatching {
                    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                    "${pi.versionName} (${pi.longVersionCode})"
                }.getOrDefault("unknown")
                val body = buildString {
                    appendLine("\n===== CRASH ${synchronized(fmt) { fmt.format(Date()) }} =====")
                    appendLine("thread : ${t.name}")
                    appendLine("app    : $pkgInfo")
                    appendLine("device : ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                    append(sw.toString())
                    append(breadcrumbText())
                }
                val f = crashFile(ctx)
                if (f.exists() && f.length() > MAX_BYTES) f.writeText("")
                f.appendText(body)
            } catch (_: Throwable) {}
            defaultHandler?.uncaughtException(t, e)
        }
    }

    fun hasPending(ctx: Context): Boolean =
        runCatching { crashFile(ctx).length() > 0L }.getOrDefault(false)

    fun readPending(ctx: Context): String =
        runCatching { crashFile(ctx).readText() }.getOrDefault("")

    // ── Breadcrumbs ──────────────────────────────────────────────────────────

    private const val MAX_BREADCRUMBS = 200
    /**
     * Guarded by locking on itself, because log and breadcrumbText may run on different threads.
     */
    private val breadcrumbs = ArrayDeque<String>()
    /**
     * A single thread keeps file appends in the order log was called.
     */
    private val writerThread = Executors.newSingleThreadExecutor()

    @Volatile private var appContext: Context? = null

    fun setContext(ctx: Context) { appContext = ctx.applicationContext }

    private fun breadcrumbFile() = appContext?.let { File(it.filesDir, BREADCRUMB_FILE) }

    fun log(tag: String, msg: String) {
        val entry = "${synchronized(fmt) { fmt.format(Date()) }} [$tag] $msg"
        synchronized(breadcrumbs) {
            // The oldest entry is dropped first, so at most 200 stay in memory.
            if (breadcrumbs.size >= MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast(entry)
        }
        Log.d("ZenviLix", "[$tag] $msg")
        writerThread.execute {
            try {
                // Before setContext there is no file, so the entry exists only in memory.
                val f = breadcrumbFile() ?: return@execute
                if (f.exists() && f.length() > MAX_BYTES) f.writeText("")
                f.appendText("$entry\n")
            } catch (_: Throwable) {}
        }
    }

    /**
     * Inline, so block may return from the caller. The timing is logged in finally, so a block
     * that throws after 600 ms is still recorded as "SLOW 600ms" under the default 500 ms
     * threshold.
     */
    inline fun <T> timed(tag: String, warnAboveMs: Long = 500, block: () -> T): T {
        val t0 = System.currentTimeMillis()
        try { return block() } finally {
            val ms = System.currentTimeMillis() - t0
            if (ms >= warnAboveMs) log(tag, "SLOW ${ms}ms")
        }
    }

    fun breadcrumbText(): String {
        // The file also keeps entries from earlier runs, so its content wins over the in-memory
        // list whenever it is not blank.
        val fromFile = runCatching { breadcrumbFile()?.readText() }.getOrNull()
        if (!fromFile.isNullOrBlank()) return "\n----- BREADCRUMBS -----\n$fromFile"
        return synchronized(breadcrumbs) {
            if (breadcrumbs.isEmpty()) "" else "\n----- BREADCRUMBS -----\n${breadcrumbs.joinToString("\n")}\n"
        }
    }

    fun uploadPending(ctx: Context) {
        val body = readPending(ctx) + breadcrumbText()
        // Nothing is sent when both the crash file and the breadcrumbs are empty.
        if (body.isBlank()) return
        val token = ctx.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            .getString("token", null)
        if (token.isNullOrBlank()) return
        // Network I/O runs on a new thread, off the caller's thread.
        thread { upload(ctx, token, body) }
    }

    private fun upload(ctx: Context, token: String, body: String) {
        try {
            val conn = URL("https://api.dialer-backend.example/log_upload").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "text/plain")
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // disconnect runs even when writing or reading the status throws; that exception then
            // reaches the outer catch.
            val code = try {
                conn.outputStream.use { it.write(("[DIALER]\n$body").toByteArray()) }
                conn.responseCode
            } finally { conn.disconnect() }
            // Only a 2xx status clears the crash file. The breadcrumb file is left as is, and a
            // failed upload leaves the crash text for the next call.
            if (code in 200..299) {
                crashFile(ctx).writeText("")
                Log.d("ZenviLix", "Crash report uploaded")
            }
        } catch (e: Exception) {
            Log.d("ZenviLix", "Crash upload failed: ${e.message}")
        }
    }
}
