/*
 * Robolectric tests of background paths: contact and call-log snapshots with SnapshotStore, the
 * crash handler and breadcrumbs, notification id ranges, alert modes and ringing, and the MMS
 * network fetch. Contacts, call log and deleted-contact data come from TableProvider tables that
 * each test fills before running a sync. Each test then waits on the main looper through
 * Harness.waitFor before reading the stored result. The crash and alert tests change process-wide
 * handlers or system shadows and restore them, or check them, inside the same test.
 */
package com.zenvilix.honufondailer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Vibrator
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CorePathsTest {
    private val app = Harness.app()

    @Test fun contactsFullThenDeltaThenDeletionForcesFullReRead() {
        Harness.grant(Manifest.permission.READ_CONTACTS)
        TableProvider.install("com.android.contacts")
        val t = System.currentTimeMillis() - 9000
        // Replaces both provider tables, runs a sync and returns the stored contacts.
        // TableProvider keeps only rows whose last column is above a selection argument, so a
        // delta query returns rows updated after it.
        fun sync(vararg rows: Array<Any?>, deleted: Long = 0): List<Pair<String, String>> {
            TableProvider.tables["data"] = arrayOf("display_name", "data1", "contact_last_updated_timestamp") to rows.toList()
            TableProvider.tables["deleted_contacts"] = arrayOf("contact_deleted_timestamp") to listOf(arrayOf<Any?>(deleted))
            var done = false
            ListSync.syncContacts(app) { done = true }
            Harness.waitFor { done }
            return ListSync.contacts(app)
        }
        val ann = arrayOf<Any?>("ann", "555-0002", t); val cy = arrayOf<Any?>("Cy", "555-0003", t + 3)
        // The expected order puts "ann" before "Bob", which plain code-point order would not.
        assertEquals(listOf("ann" to "555-0002", "Bob" to "+1 555-0001"), sync(arrayOf("Bob", "+1 555-0001", t + 1), ann))
        // The sync point is the newest row timestamp, t+1, not the clock time.
        assertEquals(t + 1, SnapshotStore.syncedAt(app, "contacts"))
        // If the app asks for rows after t+1, the provider returns only Bob and Cy, so ann must
        // come from the stored snapshot; Bob appears once although updated.
        assertEquals(listOf("ann" to "555-0002", "Bob" to "+1 555-0001", "Cy" to "555-0003"), sync(arrayOf("Bob", "+1 555-0001", t + 2), ann, cy))
        // A deletion at t+4, later than the sync point, forces a full read, so Bob, now absent
        // from the rows, drops out.
        assertEquals(listOf("ann" to "555-0002", "Cy" to "555-0003"), sync(ann, cy, deleted = t + 4))
    }

    @Test fun callLogSnapshotKeepsAtMost5000RowsAndSnapshotStoreSkipsBrokenData() {
        Harness.grant(Manifest.permission.READ_CALL_LOG)
        TableProvider.install("call_log")
        // 5003 rows dated 9000 down to 8998; row 0 has an empty name.
        TableProvider.tables["calls"] = arrayOf("number", "type", "name", "date") to List(5003) { arrayOf<Any?>("555$it", 3, if (it == 0) "" else "N$it", 9000L - it) }
        ListSync.syncCallLog(app)
        Harness.waitFor { ListSync.callLog(app).isNotEmpty() }
        val log = ListSync.callLog(app)
        // The 5000 newest are kept: row 0 (date 9000, empty name stored as null) through row 4999
        // (date 9000 − 4999 = 4001).
        assertEquals(listOf(CallLogRowData("5550", null, 3, 9000), CallLogRowData("5554999", "N4999", 3, 4001)), listOf(log.first(), log.last()))
        assertEquals(5000, log.size)
        val f = File(app.filesDir, "snapshot_x.json")
        f.writeText("[{\"a\":")
        // A truncated JSON file loads as an empty list rather than failing.
        assertEquals(emptyList<Any>(), SnapshotStore.loadObjects(app, "x"))
        f.writeText("[1, {\"a\":\"p\",\"b\":\"q\"}, \"s\"]")
        // Of a number, an object and a string, only the object yields a pair.
        assertEquals(listOf("p" to "q"), SnapshotStore.loadPairs(app, "x"))
    }

    @Test fun crashWritesFileWithLast200CrumbsAndHandsOn() {
        val seen = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        // The handler installed here must pass the crash on to the handler set just before, which
        // records it in seen.
        CrashReporter.install(app)
        // No breadcrumb file can be written under a missing folder, so the in-memory ring is used.
        CrashReporter.setContext(object : ContextWrapper(app) {
            // Returning this keeps the missing files folder even where the reporter asks for the
            // application context.
            override fun getApplicationContext() = this
            override fun getFilesDir() = File(app.filesDir, "none/x")
        })
        // 205 crumbs into a ring of 200 leave n5 to n204.
        repeat(205) { CrashReporter.log("R", "n$it") }
        val boom = RuntimeException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        val crumbs = CrashReporter.breadcrumbText()
        Thread.setDefaultUncaughtExceptionHandler(before)
        CrashReporter.setContext(app)
        assertEquals(listOf(boom), seen)
        // One line besides the 200 crumbs; "] n4\n" with its newline is absent, while "] n4" alone
        // would also match n40 to n49.
        assertEquals(200, crumbs.trim().lines().size - 1)
        assertTrue("] n204" in crumbs && "] n4\n" !in crumbs)
        // Read with the real context restored, the pending report holds the exception and the
        // crumbs.
        val report = CrashReporter.readPending(app)
        assertTrue("boom" in report && "] n204" in report)
    }

    @Test fun missedCallPostsInItsRangeAndEachClearCancelsOnlyItsOwn() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // Groups active notifications by thousand: 2 messages, 3 missed calls, 4 voicemail.
        fun ranges() = nm.activeNotifications.map { it.id / 1000 }.sorted()
        // This number's hash has low 10 bits of 1004.
        NotificationHelper.postMissedCall(app, "+15550000407", "Ann")
        SmsDeliverReceiver.postIncomingMessageNotification(app, "+15550000407", "hi")
        // A manual id in the 4000s shows that clearVoicemailNotifications cancels by range.
        nm.notify(4005, Notification.Builder(app, "x").setSmallIcon(R.mipmap.ic_launcher).build())
        assertEquals(listOf(2, 3, 4), ranges())
        assertEquals("Ann", nm.activeNotifications.first { it.id / 1000 == 3 }.notification.extras.getString(Notification.EXTRA_TEXT))
        NotificationHelper.clearMissedCallNotifications(app)
        assertEquals(listOf(2, 4), ranges())
        NotificationHelper.clearVoicemailNotifications(app)
        assertEquals(listOf(2), ranges())
        NotificationHelper.clearMessageNotifications(app)
        assertEquals(emptyList<Int>(), ranges())
    }

    @Test fun alertModeAndVolumeRulesRingOnceAndMessageAlert() {
        val ring = SipAlerts.Kind.RING
        app.getSharedPreferences("honufonsip_alerts", 0).edit().putString("ring_mode", "LOUD").commit()
        // The stored string "LOUD" is read as SOUND_VIBRATE.
        assertEquals(SipAlerts.Mode.SOUND_VIBRATE, SipAlerts.mode(app, ring))
        // Volume is clamped to 0–100.
        SipAlerts.setVolume(app, ring, 150); assertEquals(100, SipAlerts.volume(app, ring))
        SipAlerts.setVolume(app, ring, -5); assertEquals(0, SipAlerts.volume(app, ring))
        SipAlerts.setMode(app, ring, SipAlerts.Mode.VIBRATE); assertEquals(SipAlerts.Mode.VIBRATE, SipAlerts.mode(app, ring))
        val audio = app.getSystemService(AudioManager::class.java)!!
        val vibrator = app.getSystemService(Vibrator::class.java)!!
        // Runs the main looper once, then reads whether the vibrator is on.
        fun vibrating() = Harness.waitFor { true }.let { shadowOf(vibrator).isVibrating }
        fun start() = SipAlerts.startRinging(app, "+1").let { vibrating() }
        fun stop() = SipAlerts.stopRinging(app, "t").let { vibrating() }
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        // In silent ringer mode, ringing does not vibrate.
        assertFalse(start()); stop()
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertTrue(start())
        vibrator.cancel()
        // After the vibrator is cancelled, a second start while already ringing does not vibrate
        // again; only stop then start does.
        assertFalse(start())
        assertFalse(stop())
        assertTrue(start())
        assertFalse(stop())
        SipAlerts.setMode(app, SipAlerts.Kind.TEXT, SipAlerts.Mode.SOUND_VIBRATE)
        SipAlerts.playMessageAlert(app, "+1"); vibrating()
        // The message alert vibrates 300 ms, pauses 150 ms, then vibrates 300 ms again.
        assertArrayEquals(longArrayOf(0, 300, 150, 300), shadowOf(vibrator).pattern)
    }

    @Test fun mmsFetchReturnsTheBodyOverTheGrantedNetworkOrNull() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/m") { it.sendResponseHeaders(200, 3); it.responseBody.use { o -> o.write(byteArrayOf(1, 2, 3)) } }
            start()
        }
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun fetch(answer: (ConnectivityManager.NetworkCallback) -> Unit): ByteArray? {
            var out: ByteArray? = null; var done = false
            // The fetch blocks until a network callback answers, so it runs on its own thread
            // while the test plays the connectivity service.
            thread { out = MmsNetworkFetch.fetchOverMmsNetwork(app, "http://127.0.0.1:${server.address.port}/m"); done = true }
            // The app's callbacks are found by their class name starting with MmsNetworkFetch's.
            fun mine() = cm.networkCallbacks.filter { it.javaClass.name.startsWith(MmsNetworkFetch::class.java.name) }
            Harness.waitFor { mine().isNotEmpty() }
            answer(mine().single())
            Harness.waitFor { done }
            // Each fetch unregisters its callback, whether the network came or not.
            assertTrue(mine().isEmpty())
            return out
        }
        // Robolectric lacks the platform resolver behind Network.getAllByName.
        val net = object : Network(7) { override fun getAllByName(host: String) = InetAddress.getAllByName(host) }
        try {
            assertArrayEquals(byteArrayOf(1, 2, 3), fetch { it.onAvailable(net) })
            // The request's socket was bound to the granted network.
            assertTrue(shadowOf(net).boundSocketCount() > 0)
            assertNull(fetch { it.onUnavailable() })
        } finally { server.stop(0) }
    }
}
