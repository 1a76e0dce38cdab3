/*
 * Runs SipEngine against a local SipPeer on the loopback address to check registration, incoming
 * and outgoing calls through HonuSipConnectionService, and SIP MESSAGE in both directions. Each
 * test saves account settings that point at the peer's port and then connects. register() waits
 * until an authorized REGISTER has arrived and the engine reports Registered, then returns the
 * Contact URI the peer sends its requests to. The engine gets its context and is started before
 * each test; results are observed through its regState and callState flows and through the
 * shadowed TelecomManager and NotificationManager.
 */
package com.zenvilix.honufondailer

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SipTest {
    private val app = Harness.app()
    /**
     * The one handle used both to build connection requests and to call the connection service.
     */
    private val handle = HonuSipConnectionService.phoneAccountHandle(app)

    @Before fun start() {
        SipEngine.setContext(app)
        SipEngine.start()
    }

    private fun connect(peer: SipPeer) {
        SipAccount.save(app, SipAccount.Settings("127.0.0.1", peer.port, "alice", "pw"))
        SipAccount.connectIfConfigured(app)
    }

    private fun register(peer: SipPeer): String {
        connect(peer)
        // Waiting for an Authorization header shows the engine resent REGISTER with credentials.
        Harness.waitFor { peer.has("REGISTER") { "Authorization:" in it } && SipEngine.regState.value is SipEngine.State.Registered }
        // The Contact of the last REGISTER is where incoming requests must be addressed.
        return uriOf(h(peer.got.last { it.startsWith("REGISTER") }, "Contact"))
    }

    @Test fun registersWithDigestAndReportsFailures() {
        val peer = SipPeer()
        register(peer)
        assertEquals(SipEngine.State.Registered(120), SipEngine.regState.value)

        // A second peer refuses REGISTER, and the engine must report both the status code and the
        // reason phrase.
        val denied = SipPeer { if (it.startsWith("REGISTER")) reply(it, "403 Forbidden") else null }
        connect(denied)
        Harness.waitFor { SipEngine.regState.value == SipEngine.State.RegistrationFailed(403, "Forbidden") }
    }

    @Test fun incomingCallRingsThroughTelecomAnswersAndEndsOnBye() {
        val peer = SipPeer()
        val contact = register(peer)
        val callId = "in${System.nanoTime()}"
        peer.send(peer.req("INVITE", contact, callId))
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Both the Telecom incoming-call record and a 180 sent to the peer are required before
        // answering.
        Harness.waitFor { telecom.allIncomingCalls.isNotEmpty() && peer.has("SIP/2.0 180") }
        val record = telecom.lastIncomingCall
        @Suppress("DEPRECATION")
        assertEquals("5551234", record.extras.getParcelable<Uri>(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS)!!.schemeSpecificPart)

        val service = Robolectric.buildService(HonuSipConnectionService::class.java).create().get()
        // The connection is built by hand from the extras Telecom recorded.
        val connection = service.onCreateIncomingConnection(handle, ConnectionRequest(handle, null, record.extras))
        assertEquals(Connection.STATE_RINGING, connection.state)
        connection.onAnswer()
        // The 200 must answer the INVITE with CSeq 1, and callState must reach Active.
        Harness.waitFor { peer.has("SIP/2.0 200") { h(it, "CSeq") == "1 INVITE" } && SipEngine.callState.value == SipEngine.CallState.Active }

        val ok = peer.got.first { it.startsWith("SIP/2.0 200") && h(it, "CSeq") == "1 INVITE" }
        // The BYE reuses the To header from the 200, so it carries the engine's tag and matches
        // the dialog.
        peer.send(peer.req("BYE", contact, callId, h(ok, "To"), 2))
        Harness.waitFor { connection.state == Connection.STATE_DISCONNECTED }
        // A BYE from the peer ends the connection as REMOTE, and the engine must answer it with
        // 200.
        assertEquals(DisconnectCause.REMOTE, connection.disconnectCause.code)
        assertTrue(peer.has("SIP/2.0 200") { h(it, "CSeq") == "2 BYE" })
    }

    @Test fun outgoingCallReachesPeerAndHangsUpWithBye() {
        val peer = SipPeer { m ->
            if (!m.startsWith("INVITE")) registrar(m) else {
                send(reply(m, "180 Ringing"))
                reply(m, "200 OK", "Contact: <sip:5550100@127.0.0.1:$port>\r\n")
            }
        }
        val contact = register(peer)
        val service = Robolectric.buildService(HonuSipConnectionService::class.java).create().get()
        val request = ConnectionRequest(handle, Uri.fromParts("tel", "5550100", null), Bundle())
        val connection = service.onCreateOutgoingConnection(handle, request)
        assertEquals(Connection.STATE_DIALING, connection.state)
        Harness.waitFor { connection.state == Connection.STATE_ACTIVE }
        // The INVITE Request-URI is built from the tel number plus the saved server and port.
        assertTrue(peer.has("INVITE sip:5550100@127.0.0.1:${peer.port} "))
        // ACK shows the INVITE transaction completed before the second call arrives.
        Harness.waitFor { peer.has("ACK") }
        // A call coming in now is answered busy, and hanging up still ends the first.
        val second = "in${System.nanoTime()}"
        peer.send(peer.req("INVITE", contact, second))
        // The reply is matched by Call-ID, so only the answer to the second INVITE counts.
        Harness.waitFor { peer.has("SIP/2.0 486") { h(it, "Call-ID") == second } }
        assertEquals(Connection.STATE_ACTIVE, connection.state)

        // Hanging up locally must send BYE to the Contact from the 200 and record LOCAL as the
        // cause.
        connection.onDisconnect()
        Harness.waitFor { peer.has("BYE sip:5550100@127.0.0.1:${peer.port} ") }
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
    }

    @Test fun messageInIsStoredAndNotifiedAndOneOutReachesPeer() {
        val peer = SipPeer()
        val contact = register(peer)
        peer.send(peer.req("MESSAGE", contact, "m${System.nanoTime()}", extra = "Content-Type: text/plain\r\n", body = "hello"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        Harness.waitFor { nm.allNotifications.isNotEmpty() }
        assertTrue(peer.has("SIP/2.0 200") { h(it, "CSeq") == "1 MESSAGE" })
        // The message is kept as one sip_messages row holding the peer's user part, the body, and
        // outgoing false.
        val row = SnapshotStore.loadObjects(app, "sip_messages").single()
        assertEquals(listOf("5551234", "hello", false), listOf(row.getString("peer"), row.getString("body"), row.getBoolean("outgoing")))
        val n = nm.allNotifications.single()
        assertEquals("5551234", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification's tap intent carries the peer as its address.
        assertEquals("5551234", shadowOf(n.contentIntent).savedIntent.getStringExtra("address"))

        // sendMessage is called directly; the peer must receive a text/plain MESSAGE whose body
        // ends with the text.
        SipEngine.sendMessage("sip:bob@127.0.0.1:${peer.port}", "hi there")
        Harness.waitFor { peer.has("MESSAGE sip:bob@") { it.endsWith("hi there") && "text/plain" in it } }
    }
}
