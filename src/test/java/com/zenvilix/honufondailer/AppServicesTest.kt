/*
 * Robolectric tests that run the app's services under Android shadows and check what they produce:
 * scheduled work, started services, notifications, badge broadcasts and calls to a backend stub.
 * Each test builds a service or provider with Robolectric, triggers it, then idles the main looper
 * or waits before asserting. Harness supplies the application, fake calls that record actions into
 * a list, permission grants, a token and the backend.
 */
package com.zenvilix.honufondailer

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_SMS
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.provider.Telephony
import android.telecom.Call
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    private val app get() = Harness.app()
    private val keepAlive = SipKeepAliveService::class.java.name

    /**
     * Before the test does anything, ListSyncWorker's unique work, the "keepalive" topic and
     * exactly one keep-alive service start must already exist. That same intent is then run to
     * check that the service goes foreground.
     */
    @Test fun appStartSchedulesListSyncAndKeepsSipAlive() {
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(ListSyncWorker.WORK_NAME).get().isNotEmpty())
        assertTrue("keepalive" in FirebaseMessaging.getInstance().topics)
        val started = shadowOf(app).allStartedServices.single { it.component?.className == keepAlive }
        val service = Robolectric.buildService(SipKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    /**
     * Started services are cleared before each push, so nextStartedService shows only what that
     * one message started. A "ping" push must start nothing.
     */
    @Test fun onlyWakePushRestartsKeepalive() {
        fun push(action: String): Intent? {
            shadowOf(app).clearStartedServices()
            Robolectric.buildService(WakeService::class.java, Intent("com.google.firebase.MESSAGING_EVENT").putExtra("action", action))
                .create().startCommand(0, 1)
            return shadowOf(app).nextStartedService
        }
        assertEquals(keepAlive, push("wake")?.component?.className)
        assertNull(push("ping"))
    }

    /**
     * Both the answer and decline PendingIntents from the ringing notification are sent. Idling
     * the main looper lets them run, and the log must then show them in that order.
     */
    @Test fun ringingNotificationAnswerAndDeclineReachCall() {
        val log = mutableListOf<String>()
        Robolectric.buildService(HonuCallService::class.java).create().get().onCallAdded(Harness.call(Call.STATE_RINGING, log))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(HonuCallService.NOTIFICATION_ID)
        for (key in listOf(Notification.EXTRA_ANSWER_INTENT, Notification.EXTRA_DECLINE_INTENT))
            n.extras.getParcelable(key, PendingIntent::class.java)!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("answerCall", "rejectCall"), log)
    }

    /**
     * Without READ_CALL_LOG and READ_SMS, both counts read 0. After the grant the badge must be 3,
     * matching the new missed call plus the unread SMS and unread MMS rows. The old missed call,
     * the incoming call and the read SMS do not count.
     */
    @Test fun missedCallAndUnreadMessagesSetBadge() {
        FakeTelephonyProvider.install()
        Robolectric.buildContentProvider(FakeTelephonyProvider::class.java).create(CallLog.AUTHORITY)
        val r = app.contentResolver
        for ((type, new) in listOf(CallLog.Calls.MISSED_TYPE to 1, CallLog.Calls.MISSED_TYPE to 0, CallLog.Calls.INCOMING_TYPE to 1))
            r.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply { put("number", "8085551234"); put("type", type); put("new", new) })
        for (read in 0..1) r.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply { put("address", "8085551234"); put("read", read) })
        r.insert(Telephony.Mms.Inbox.CONTENT_URI, ContentValues().apply { put("read", 0) })
        assertEquals(0, BadgeCounts.missedCallCount(app) + BadgeCounts.unreadMessageCount(app))
        Harness.grant(READ_CALL_LOG, READ_SMS)
        NotificationHelper.postMissedCall(app, "8085551234", null)
        val badge = shadowOf(app).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(3, badge.getIntExtra("badge_count", 0))
    }

    /**
     * With ring_duration set to 1, the one-second idle lets the ring time out before any token
     * exists, and the backend must record no event for it.
     */
    @Test fun ringTimeoutAndInCallReachBackendOnlyWithToken() {
        val backend = Harness.backend()
        app.getSharedPreferences("zenvilix", 0).edit().putInt("ring_duration", 1).commit()
        val call = Harness.call(Call.STATE_RINGING, mutableListOf())
        Robolectric.buildService(HonuCallService::class.java).create().get().onCallAdded(call)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Harness.token("tok")
        // The token is set first, so the change to active can report the in-call state.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        Harness.waitFor { backend.inCall == true }
        assertTrue(backend.events.isEmpty())
    }
}
