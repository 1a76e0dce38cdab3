package com.zenvilix.honufondailer

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.telecom.CallScreeningService.CallResponse
import android.telecom.TelecomManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendStandIn
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val app = Harness.app()
    /**
     * Same preferences file that Harness.token writes and that TokenSync and SettingsSync are
     * checked against.
     */
    private val prefs = app.getSharedPreferences("zenvilix", 0)

    /**
     * Flag lists are in the order disallowCall, rejectCall, skipCallLog, skipNotification. With no
     * token, a known number is allowed, and a call with no handle is rejected but still logged and
     * notified. With a token, a DB entry blocks silently, and an unlisted number is rejected but
     * logged.
     */
    @Test fun screeningService() {
        val be = Harness.backend()
        val svc = Robolectric.buildService(HonuScreeningService::class.java).create().get()
        fun screen(n: String?): CallResponse {
            // The handle is set only for a non-null number, which gives a call with no number at
            // all.
            val d = CallDetailsBuilder.newBuilder().apply { n?.let { setHandle(Uri.parse("tel:$it")) } }.build()
            svc.onScreenCall(d)
            // Waits until the last recorded response refers to this exact details object (identity
            // check), so an earlier screen's response is not mistaken for this one.
            Harness.waitFor { shadowOf(svc).lastRespondToCallInput.map { it.callDetails === d }.orElse(false) }
            return shadowOf(svc).lastRespondToCallInput.get().callResponse
        }
        fun CallResponse.flags() = listOf(disallowCall, rejectCall, skipCallLog, skipNotification)
        assertEquals(listOf(true, true, false, false), screen(null).flags())
        assertEquals(listOf(false, false, false, false), screen("+18085551234").flags())
        Harness.token("tok")
        be.lists["8085551234"] = "DB"
        assertEquals(listOf(true, true, true, true), screen("+18085551234").flags())
        assertEquals(listOf(true, true, false, false), screen("8085550000").flags())
        val port = System.getProperty("backend.port")
        // The ServerSocket is closed as soon as its port is read, so nothing listens there; the
        // expected all-false flags mean an unreachable backend lets the call through.
        System.setProperty("backend.port", ServerSocket(0).use { it.localPort }.toString())
        try { assertEquals(listOf(false, false, false, false), screen("8085550000").flags()) }
        finally { System.setProperty("backend.port", port) }
    }

    @Test fun numberActionSheet() {
        val be = Harness.backend()
        val intent = Intent(app, NumberActionActivity::class.java).putExtra("number", "8085551234").putExtra("name", "Ann")
        fun open() = Robolectric.buildActivity(NumberActionActivity::class.java, intent).setup().get()
        var a = open()
        // FIND_VIEWS_WITH_TEXT matches views whose text contains t, so a status line can be found
        // by a fragment. The lambda reads the var a, so lookups follow whichever activity was
        // opened last.
        fun view(t: String) = ArrayList<View>().also {
            a.window.decorView.findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT)
        }.firstOrNull() as TextView?
        fun waitText(t: String) = Harness.waitFor { view(t) != null }
        waitText("Not logged in")
        view("Add to Whitelist")!!.performClick()
        assertEquals("Not logged in", ShadowToast.getTextOfLatestToast())
        assertTrue(be.lists.isEmpty())

        Harness.token("tok")
        // Reopened so the sheet reads the token that was just stored.
        a = open()
        waitText("Not in whitelist or blacklist")
        view("Add to Whitelist")!!.performClick()
        waitText("Status: AW — Whitelisted")
        assertEquals("AW", be.lists["8085551234"])
        // After whitelisting, the button is relabelled and disabled.
        assertFalse(view("Already Whitelisted (AW)")!!.isEnabled)
        // Blacklist and remove go through a confirmation dialog, so the positive button is pressed
        // as well.
        fun confirm(button: String) {
            view(button)!!.performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        confirm("Blacklist this Number")
        waitText("Status: DB — Blacklisted")
        assertEquals("DB", be.lists["8085551234"])
        confirm("Remove from Blacklist")
        waitText("Not in whitelist or blacklist")
        assertTrue(be.lists.isEmpty())
        confirm("Blacklist this Number")
        waitText("Status: DB — Blacklisted")

        // Edit Contact changes the contact found for the number instead of adding a copy.
        TableProvider.tables["phone_lookup"] = arrayOf("_id", "data_id") to listOf(arrayOf<Any?>("7", "9"))
        // The lookup row gives contact _id 7 and data_id 9, so Edit Contact has an existing
        // contact to update.
        TableProvider.install("com.android.contacts")
        view("Edit Contact")!!.performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Pairs the dialog's EditTexts, in view order, with the new name and the number.
        Harness.views(d.window!!.decorView).filterIsInstance<EditText>().zip(listOf("Ann Lee", "808 555-0000")) { e, t -> e.setText(t) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.waitFor { ShadowToast.getTextOfLatestToast() == "Contact saved: Ann Lee" }
        // The last two updates each carry one value, the name and then the number with spaces and
        // dash removed ("808 555-0000" becomes "8085550000").
        assertEquals(listOf("Ann Lee", "8085550000"), TableProvider.updates.takeLast(2).map { it.valueSet().single().value })
        // Without the call permission, Call opens the number in the dialer.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallPhonePermission(false)
        view("Call")!!.performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun settingsSync() {
        val be = Harness.backend()
        Harness.token("tok")
        be.userSettings = JSONObject().put("ring_duration", 25).put("dnd_enabled", true)
            .put("dnd_start", "23:00").put("dnd_until", "2030-01-01").put("whitelist_version", "v1")
        // The empty object in the exempt list has no number and must be skipped.
        be.exemptList = JSONArray().put(JSONObject().put("number", "8085551234")).put(JSONObject())
        var calls = 0
        SettingsSync.refresh(app) { calls++ }
        Harness.waitFor { calls == 1 }
        assertEquals(25, prefs.getInt("ring_duration", 0))
        assertTrue(prefs.getBoolean("dnd_enabled", false))
        assertEquals(listOf("23:00", "08:00", "2030-01-01"), listOf("dnd_start", "dnd_end", "dnd_until").map { prefs.getString(it, null) })
        assertEquals(setOf("8085551234"), prefs.getStringSet("dnd_exempt_numbers", null))
        be.userSettings.put("ring_duration", 40)
        SettingsSync.refresh(app) { calls++ }
        // Waits on the stored value rather than on calls, because the callback count is only
        // checked after the whitelist_version change: three refreshes must end with exactly two
        // callbacks.
        Harness.waitFor { prefs.getInt("ring_duration", 0) == 40 }
        be.userSettings.put("whitelist_version", "v2")
        SettingsSync.refresh(app) { calls++ }
        Harness.waitFor { calls >= 2 }
        assertEquals(2, calls)
    }

    @Test fun callStatusWindow() {
        val be = Harness.backend()
        Harness.token("tok")
        val now = System.currentTimeMillis()
        // An event one minute old with code "R".
        be.events += BackendStandIn.Event("8085551234", now - 60_000, "R")
        var done = false
        CallStatus.refresh(app) { done = true }
        Harness.waitFor { done }
        // Matching "+1808…" to the stored 10-digit number; one minute after the event is inside
        // the window, six minutes after it is not.
        assertEquals("R", CallStatus.forCall("+18085551234", now)?.code)
        assertNull(CallStatus.forCall("8085551234", now + 5 * 60_000))
    }

    @Test fun crashReportUpload() {
        val be = Harness.backend()
        Harness.token("tok")
        val f = File(app.filesDir, "zenvilix_dialer_crash.txt").apply { writeText("boom") }
        CrashReporter.uploadPending(app)
        // The pending crash file is emptied once the upload is done, and the uploaded text starts
        // with the "[DIALER]" tag line.
        Harness.waitFor { f.length() == 0L }
        assertTrue(be.uploads.single().startsWith("[DIALER]\nboom"))
    }

    @Test fun tokenSync() {
        // With no token provider registered, sync fails; an all-empty row fails too; only a filled
        // row succeeds and stores token, email and tier.
        assertTrue(TokenSync.trySyncVerbose(app).isFailure)
        Harness.tokenProvider("", "", "")
        assertTrue(TokenSync.trySyncVerbose(app).isFailure)
        Harness.tokenProvider("tok", "a@b.c", "pro")
        assertEquals("tok", TokenSync.trySyncVerbose(app).getOrNull())
        assertEquals(listOf("tok", "a@b.c", "pro"), listOf("token", "email", "tier").map { prefs.getString(it, null) })
    }
}
