package com.zenvilix.honufondailer

import android.app.Activity
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class InCallActivityTest {
    private val app = Harness.app()
    private val sent = mutableListOf<String>()
    private lateinit var svc: HonuCallService

    @Before fun setUp() { svc = Robolectric.buildService(HonuCallService::class.java).create().get() }

    /** A call from Telecom, its adapter commands recorded in [sent], handed to the service. */
    private fun addCall(state: Int, number: String = "8085551234", name: String = ""): Call {
        val adapter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, a ->
            sent += m.name + (if (m.name == "playDtmfTone") a[1] else ""); null
        } as IInCallAdapter
        val c = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null),
            from(String::class.java, "c1"), from(InCallAdapter::class.java, InCallAdapter(adapter)),
            from(String::class.java, app.packageName), from(Int::class.javaPrimitiveType, 35))
        shadowOf(c).setState(state)
        shadowOf(c).setDetails(Call.Details(state, "c1", Uri.parse("tel:$number"), 1, name, 1, null,
            0, 0, null, 0, null, 0, null, null, null, 0, null, 0, 0, null))
        svc.onCallAdded(c)
        return c
    }

    private fun setState(c: Call, state: Int) { shadowOf(c).setState(state); shadowOf(c).triggerStateChanged(state); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screen(): Activity {
        val i = shadowOf(app).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(InCallActivity::class.java, i).setup().get().also { idle() }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun button(a: Activity, label: String) =
        views(a.window.decorView).first { it is Button && it.text.contains(label) } as Button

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
        button(a, "Hang up").performClick()
        setState(c, Call.STATE_ACTIVE)
        button(a, "Hang up").performClick()
        assertEquals(listOf("rejectCall", "disconnectCall"), sent)
    }

    @Test fun dtmfAndSpeakerReachTheCall() {
        addCall(Call.STATE_ACTIVE)
        val a = screen()
        val five = button(a, "5")
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            five.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        assertEquals(listOf("playDtmfTone5", "stopDtmfTone"), sent)
        button(a, "Speaker off").performClick()
        idle()
        assertEquals(CallAudioState.ROUTE_SPEAKER, svc.callAudioState.route)
        svc.onCallAudioStateChanged(svc.callAudioState)
        idle()
        assertTrue("🔊   Speaker on" in texts(a))
    }

    @Test fun ringTimeoutRejectsAndReportsUnlessExempt() {
        val prefs = app.getSharedPreferences("zenvilix", 0)
        prefs.edit().putInt("ring_duration", 2).putStringSet("dnd_exempt_numbers", setOf("+1 8085550000")).commit()
        Harness.token("tok")
        val be = Harness.backend()
        addCall(Call.STATE_RINGING, "+1 (808) 555-1234")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("rejectCall"), sent)
        Harness.waitFor { be.events.any { it.code == "R" && it.number == "8085551234" } }
        sent.clear()
        addCall(Call.STATE_RINGING, "8085550000")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(emptyList<String>(), sent)
    }

    @Test fun callRemovedWhileRingingPostsMissedCallAndCloses() {
        val c = addCall(Call.STATE_RINGING)
        val a = screen()
        svc.onCallRemoved(c)
        idle()
        assertTrue(a.isFinishing)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertTrue(nm.activeNotifications.any { it.id in 3000..3999 })
    }
}
