/*
 * Drives HonuCallService with Robolectric-shadowed Telecom calls and checks the InCallActivity it
 * launches. Each test adds calls through addCall, and every command those calls receive is
 * recorded into the one shared list sent. screen() then opens the started activity so the test can
 * press its buttons. setState both sets a call's state and fires its state callback, then idles
 * the main looper, so the screen shows the change before the next assertion. Checks compare sent
 * with the expected command names in order and read on-screen texts through Harness.
 */
package com.zenvilix.honufondailer

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InCallActivityTest {
    private val app = Harness.app()
    /**
     * Command names issued to any call in the test, in order; every call added in one test appends
     * to this same list.
     */
    private val sent = mutableListOf<String>()
    private lateinit var svc: HonuCallService

    @Before fun setUp() { svc = Robolectric.buildService(HonuCallService::class.java).create().get() }

    /** A call from Telecom, its commands recorded in [sent], handed to the service. */
    private fun addCall(state: Int, number: String = "8085551234", name: String = "") =
        Harness.call(state, sent, number, name).also { svc.onCallAdded(it) }

    /**
     * Setting the state alone notifies no listener; triggerStateChanged does, and idle() runs the
     * posted UI work so texts read afterwards match the new state.
     */
    private fun setState(c: Call, state: Int) { shadowOf(c).setState(state); shadowOf(c).triggerStateChanged(state); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screen(): Activity {
        // Takes the next started-activity intent off the shadow's queue, so each screen() call
        // needs its own launch.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(InCallActivity::class.java, i).setup().get().also { idle() }
    }

    private fun texts(a: Activity) = Harness.texts(a.window.decorView)
    /**
     * Takes the first Button in view order whose text contains label, so a short label such as a
     * single digit matches the first button containing it.
     */
    private fun button(a: Activity, label: String) =
        Harness.views(a.window.decorView).first { it is Button && it.text.contains(label) } as Button

    @Test fun ringingCallOpensScreenThatAnswers() {
        val c = addCall(Call.STATE_RINGING, name = "Ann")
        val a = screen()
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
        assertTrue("Ann" in texts(a) && "Incoming call" in texts(a))
        button(a, "Answer").performClick()
        assertEquals(listOf("answerCall"), sent)
        setState(c, Call.STATE_ACTIVE)
        assertTrue("In call" in texts(a))
        assertEquals(View.GONE, button(a, "Answer").visibility)
    }

    @Test fun hangUpRejectsRingingAndDisconnectsActive() {
        val c = addCall(Call.STATE_RINGING)
        val a = screen()
        assertTrue("8085551234" in texts(a))
        // While the call rings, hang up rejects; once the state is active, the same button
        // disconnects, which gives the two entries asserted below.
        button(a, "Hang up").performClick()
        setState(c, Call.STATE_ACTIVE)
        button(a, "Hang up").performClick()
        assertEquals(listOf("rejectCall", "disconnectCall"), sent)
        // A second call rings during the first; the first ending leaves the second in hand.
        addCall(Call.STATE_RINGING, "8085550000")
        setState(c, Call.STATE_DISCONNECTED)
        svc.onCallRemoved(c)
        // With the first call removed, the button now acts on the still-ringing second call, so it
        // rejects, and the screen stays open showing the second number.
        button(a, "Hang up").performClick()
        assertEquals("rejectCall", sent.last())
        assertTrue(!a.isFinishing && "8085550000" in texts(a))
    }

    @Test fun dtmfAndSpeakerReachTheCall() {
        addCall(Call.STATE_ACTIVE)
        val a = screen()
        val five = button(a, "5")
        // Press and release are sent as raw touch events rather than a click; the asserted list
        // shows the tone starting on the first and stopping on the second.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            five.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        assertEquals(listOf("playDtmfTone5", "stopDtmfTone"), sent)
        button(a, "Speaker off").performClick()
        idle()
        assertEquals(CallAudioState.ROUTE_SPEAKER, svc.callAudioState.route)
        // The audio-state callback is invoked by hand with the route already changed, and only
        // after it does the label read Speaker on.
        svc.onCallAudioStateChanged(svc.callAudioState)
        idle()
        assertTrue("🔊   Speaker on" in texts(a))
    }

    @Test fun ringTimeoutRejectsAndReportsUnlessExempt() {
        val prefs = app.getSharedPreferences("zenvilix", 0)
        // A ring_duration of 2 ends an unanswered ring after two seconds of looper time. The
        // stored exempt entry is +1 8085550000, and the second call's plain 8085550000 is expected
        // to match it.
        prefs.edit().putInt("ring_duration", 2).putStringSet("dnd_exempt_numbers", setOf("+1 8085550000")).commit()
        Harness.token("tok")
        val be = Harness.backend()
        addCall(Call.STATE_RINGING, "+1 (808) 555-1234")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("rejectCall"), sent)
        // The report reaches the backend asynchronously, so this polls until an event with code R
        // arrives carrying the number reduced from +1 (808) 555-1234 to 8085551234.
        Harness.waitFor { be.events.any { it.code == "R" && it.number == "8085551234" } }
        sent.clear()
        addCall(Call.STATE_RINGING, "8085550000")
        // Five seconds is well past the two-second limit, so an empty list shows the exempt call
        // was left ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(emptyList<String>(), sent)
    }

    @Test fun callRemovedWhileRingingPostsMissedCallAndCloses() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // A notification counts as a missed-call notice here only by its id falling in 3000..3999.
        fun missed() = nm.activeNotifications.any { it.id in 3000..3999 }
        // Telecom's order: the state turns DISCONNECTED, then the call is removed.
        val c = addCall(Call.STATE_RINGING)
        val a = screen()
        setState(c, Call.STATE_DISCONNECTED)
        svc.onCallRemoved(c)
        idle()
        assertTrue(a.isFinishing && missed())
        nm.cancelAll()
        val answered = addCall(Call.STATE_RINGING)
        // The answered call passes through ACTIVE before it ends, so its removal must not post a
        // missed-call notice.
        listOf(Call.STATE_ACTIVE, Call.STATE_DISCONNECTED).forEach { setState(answered, it) }
        svc.onCallRemoved(answered)
        assertFalse(missed())
    }
}
