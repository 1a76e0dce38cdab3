/*
 * Launches MainActivity under Robolectric with permissions granted and three contacts stored in
 * SnapshotStore, then checks each page: keypad dialing, recents, contacts, messages and settings.
 * Views are found by their exact shown text and clicked through their nearest clickable ancestor.
 * page() switches tabs by tapping an icon, then polls with Harness.waitFor until the page's
 * content has loaded. Whether the Messages tab appears depends on the SMS role, which launch()
 * grants before the activity is built. Some tests feed the screens through HonuCallService's
 * private state flow or through FakeTelephonyProvider.
 */
package com.zenvilix.honufondailer

import android.Manifest.permission.*
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.telecom.TelecomManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import backend.BackendStandIn
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Harness.app()

    @Before fun setUp() {
        Harness.grant(READ_CONTACTS, WRITE_CONTACTS, READ_CALL_LOG, CALL_PHONE, READ_PHONE_STATE, READ_SMS, SEND_SMS, RECEIVE_SMS, POST_NOTIFICATIONS)
        // The contacts are picked so that typed 123 matches only Ann Lee's number, and the search
        // text ann matches Ann Lee and Annie but not Bob.
        SnapshotStore.savePairs(app, "contacts", listOf("Ann Lee" to "+1 555-123-4567", "Annie" to "555 777 0000", "Bob" to "555 999 0000"))
    }

    private fun start(sms: Boolean = false, intent: Intent? = null): MainActivity = launch(sms, intent).get()
    private fun launch(sms: Boolean = false, intent: Intent? = null): ActivityController<MainActivity> {
        // The role is added before the activity is built, so it is already held during setup().
        if (sms) shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun views(v: View) = Harness.views(v)
    private fun View.texts() = Harness.texts(this)
    private fun MainActivity.all() = views(window.decorView)
    private fun MainActivity.texts() = window.decorView.texts()
    /**
     * Matches the whole text exactly, and first() throws if no TextView shows it.
     */
    private fun View.find(text: String) = views(this).first { it is TextView && it.text.toString() == text }
    /** Clicks the view showing [text], or its nearest clickable parent. */
    private fun View.tap(text: String) = generateSequence(find(text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    private fun MainActivity.tap(text: String) = window.decorView.tap(text)
    /**
     * The page may fill in asynchronously after the tab is tapped, so cond is polled instead of
     * asserted at once.
     */
    private fun MainActivity.page(icon: String, cond: () -> Boolean) { tap(icon); Harness.waitFor(cond = cond) }

    @Test fun pagesFollowSmsRole() {
        val tabs = listOf("Keypad", "Recents", "Contact", "Settings")
        var a = start()
        assertTrue(a.texts().containsAll(tabs))
        assertFalse("Messages" in a.texts())
        // A second activity, built with the role held, shows the four tabs plus Messages and still
        // opens on the keypad.
        a = start(sms = true)
        assertTrue(a.texts().containsAll(tabs + "Messages"))
        assertEquals(Page.KEYPAD, a.currentPage)
    }

    @Test fun keypadFindsContactCallsAndClearsAfterCall() {
        val a = start()
        "123".forEach { a.tap(it.toString()) }
        assertEquals("123", a.numberDisplay!!.text.toString())
        assertTrue("Ann Lee" in a.texts())
        assertFalse("Bob" in a.texts())
        a.tap("📞")
        val call = shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall
        assertEquals("tel:123", call.address.toString())
        // The outgoing call is placed without a phone-account extra.
        assertFalse(call.extras.containsKey(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
        @Suppress("UNCHECKED_CAST")
        val state = HonuCallService::class.java.getDeclaredField("_callState").apply { isAccessible = true }.get(null) as MutableStateFlow<Int>
        state.value = 4
        // A condition that is already true just lets the observer see the first value before the
        // second replaces it, since a StateFlow keeps only its latest value.
        Harness.waitFor { true }
        state.value = 7
        Harness.waitFor { a.numberDisplay!!.text.isEmpty() }
        assertFalse("Ann Lee" in a.texts())

        // DIAL tel: after that call ended, reduced to dial characters; then again while open (singleTop).
        fun dial(n: String) = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n"))
        // %20 decodes to a space, and the display keeps only dial characters, so +1 650-253-0000
        // becomes +16502530000.
        val open = launch(intent = dial("+1%20650-253-0000"))
        Harness.waitFor { true }
        assertEquals("+16502530000", open.get().numberDisplay!!.text.toString())
        // newIntent delivers to the running activity, so its display is replaced instead of a
        // second activity being created.
        open.newIntent(dial("2128675309"))
        assertEquals("2128675309", open.get().numberDisplay!!.text.toString())
    }

    @Test fun recentsShowCallLogWithStatusIcons() {
        val at = System.currentTimeMillis() - 60_000
        // One call-log row a minute old with type 3, which the page is expected to show as ✗
        // Missed.
        SnapshotStore.saveObjects(app, "call_log", listOf(JSONObject().put("num", "5550001111").put("name", "").put("type", 3).put("date", at)))
        // A backend event for the same number and time, with code RB, is expected to add the
        // shield icon after the missed-call icon.
        Harness.backend().events += BackendStandIn.Event("5550001111", at, "RB")
        Harness.token("tok")
        val a = start()
        // Waits until exactly two ImageViews exist, the missed-call icon and the shield.
        a.page("🕐") { a.all().count { it is ImageView } == 2 }
        assertTrue("5550001111" in a.texts() && a.texts().any { it.startsWith("✗ Missed") })
        val icons = a.all().filterIsInstance<ImageView>()
        assertEquals(listOf(R.drawable.ic_call_missed, R.drawable.ic_shield), icons.map { shadowOf(it.drawable).createdFromResId })
        // Checks that the missed-call icon carries this exact tint and blend mode.
        assertEquals(PorterDuffColorFilter(0xFFE74C3C.toInt(), PorterDuff.Mode.SRC_ATOP), icons[0].colorFilter)
    }

    @Test fun contactsListAndLongPressOpensActions() {
        val a = start()
        a.page("👤") { "Bob" in a.texts() }
        // The long press goes to the nearest long-clickable ancestor of the Annie row and must
        // report itself handled; it opens NumberActionActivity with the number and name exactly as
        // stored.
        assertTrue(generateSequence(a.window.decorView.find("Annie")) { it.parent as? View }.first { it.isLongClickable }.performLongClick())
        val i = shadowOf(a).nextStartedActivity
        assertEquals(NumberActionActivity::class.java.name, i.component!!.className)
        assertEquals("555 777 0000" to "Annie", i.getStringExtra("number") to i.getStringExtra("name"))
    }

    /**
     * Each row's address is 55500 followed by the thread id, so thread 1 gets 555001.
     */
    private fun sms(thread: Long, body: String, date: Long, type: Int, read: Int) =
        app.contentResolver.insert(Uri.parse("content://sms"), ContentValues().apply {
            put("thread_id", thread); put("address", "55500$thread"); put("body", body); put("date", date); put("type", type); put("read", read)
        })

    @Test fun messagesNewestFirstUnreadFirstAmongEqualsWithBadge() {
        FakeTelephonyProvider.install()
        sms(1, "old", 1000, 1, 1)
        // Threads 2 and 3 share date 5000; the unread one must sort above the read one.
        sms(2, "tie read", 5000, 2, 1)
        sms(3, "tie unread", 5000, 1, 0)
        // MMS dates are stored in seconds, so 6 becomes 6000 ms, newer than the 5000 ms SMS rows,
        // which puts the MMS thread first in the expected order.
        val mid = app.contentResolver.insert(Uri.parse("content://mms"), ContentValues().apply {
            put("thread_id", 4); put("date", 6); put("msg_box", 1); put("read", 1)
        })!!.lastPathSegment
        app.contentResolver.insert(Uri.parse("content://mms/$mid/part"), ContentValues().apply { put("ct", "text/plain"); put("text", "mms hi") })
        app.contentResolver.insert(Uri.parse("content://mms/$mid/addr"), ContentValues().apply { put("address", "555004"); put("type", 137) })
        val a = start(sms = true)
        val order = listOf("mms hi", "tie unread", "tie read", "old")
        a.page("💬") { a.texts().filter { it in order } == order }
        // Only thread 3 is unread, so the tab badge shows one.
        assertTrue("Messages (1)" in a.texts())
        a.tap("old")
        // Tapping the old thread opens its conversation at 555001, the address sms() built for
        // thread 1.
        assertEquals("555001", shadowOf(a).nextStartedActivity.getStringExtra("address"))
    }

    @Test fun composeDialogListsMatchesAndOpensConversation() {
        FakeTelephonyProvider.install()
        val a = start(sms = true)
        a.page("💬") { "✎   New message" in a.texts() }
        a.tap("✎   New message")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val root = d.window!!.decorView
        // Typing ann narrows the list to entries shown as the name, two spaces, then the number in
        // parentheses.
        views(root).filterIsInstance<EditText>().first().setText("ann")
        assertEquals(listOf("Ann Lee  (+1 555-123-4567)", "Annie  (555 777 0000)"), root.texts().filter { "(" in it })
        root.tap("Annie  (555 777 0000)")
        // The conversation opens after the positive button, with the contact's number exactly as
        // stored.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.waitFor { true }
        assertEquals("555 777 0000", shadowOf(a).nextStartedActivity.getStringExtra("address"))
    }

    @Test fun alertSectionStoresVolumeAndMode() {
        val a = start()
        a.page("⚙") { a.all().any { it is SeekBar } }
        val bar = a.all().first { it is SeekBar } as SeekBar
        bar.progress = 40
        // Setting progress in code fires no stop-tracking callback, so the test calls it directly
        // to stand for the user letting go.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertTrue("Volume: 40%" in a.texts())
        a.tap("Vibrate only")
        // Both values are read back through SipAlerts for the RING kind.
        assertEquals(40, SipAlerts.volume(app, SipAlerts.Kind.RING))
        assertEquals(SipAlerts.Mode.VIBRATE, SipAlerts.mode(app, SipAlerts.Kind.RING))
    }

    @Test fun sipFormSavesAndRegisters() {
        Harness.backend()
        Harness.tokenProvider("tok", "a@b.c", "pro")
        val a = start()
        a.page("⚙") { "Save" in a.texts() }
        assertTrue("Linked: a@b.c (pro)" in a.texts())
        // The peer refuses every REGISTER, since the test only needs the request to arrive, not to
        // succeed.
        val peer = SipPeer { if (it.startsWith("REGISTER")) reply(it, "403 Forbidden") else null }
        // Fields are looked up by their hint text, so a changed hint in the layout breaks this
        // lookup.
        val fields = a.all().filterIsInstance<EditText>().associateBy { it.hint.toString() }
        mapOf("Server" to "127.0.0.1", "Port" to "${peer.port}", "Username" to "alice", "Password" to "pw").forEach { (h, v) -> fields.getValue(h).setText(v) }
        a.tap("Save")
        assertEquals(SipAccount.Settings("127.0.0.1", peer.port, "alice", "pw"), SipAccount.load(app))
        // Saving also starts registration; the trailing space in the expected request line keeps a
        // longer port from matching.
        Harness.waitFor { peer.has("REGISTER sip:127.0.0.1:${peer.port} ") }
    }
}
