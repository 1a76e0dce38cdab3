package com.zenvilix.honufondailer

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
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
    /** A SIP peer on 127.0.0.1: keeps what it gets, answers with [answer], talks to the app's last source. */
    private class Peer(val answer: Peer.(String) -> String? = { registrar(it) }) {
        val sock = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        val port = sock.localPort
        val got = CopyOnWriteArrayList<String>()
        @Volatile var app: SocketAddress? = null

        init {
            thread(isDaemon = true) {
                while (true) {
                    val p = DatagramPacket(ByteArray(8192), 8192)
                    sock.receive(p)
                    val m = String(p.data, 0, p.length)
                    app = p.socketAddress
                    got += m
                    answer(m)?.let(::send)
                }
            }
        }

        fun send(m: String) = sock.send(DatagramPacket(m.toByteArray(), m.toByteArray().size, app))
        fun has(start: String, cond: (String) -> Boolean = { true }) = got.any { it.startsWith(start) && cond(it) }
        fun req(method: String, uri: String, callId: String, to: String = "<$uri>", cseq: Int = 1, extra: String = "", body: String = "") =
            "$method $uri SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:$port;branch=z9hG4bK${System.nanoTime()}\r\n" +
                "From: \"Bob\" <sip:5551234@127.0.0.1:$port>;tag=b\r\nTo: $to\r\nCall-ID: $callId\r\nCSeq: $cseq $method\r\n" +
                "Max-Forwards: 70\r\nContact: <sip:5551234@127.0.0.1:$port>\r\n${extra}Content-Length: ${body.length}\r\n\r\n$body"

        /** Registrar asking for digest auth once; ACKs a 200 to its INVITE, answers other requests 200. */
        fun registrar(m: String): String? = when {
            m.startsWith("REGISTER") && "Authorization:" in m -> reply(m, "200 OK", "Contact: ${h(m, "Contact")};expires=120\r\n")
            m.startsWith("REGISTER") -> reply(m, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n1\", algorithm=MD5\r\n")
            m.startsWith("SIP/2.0 200") && h(m, "CSeq").endsWith("INVITE") -> req("ACK", uriOf(h(m, "Contact")), h(m, "Call-ID"), h(m, "To"))
            m.startsWith("SIP/") || m.startsWith("ACK") -> null
            else -> reply(m, "200 OK")
        }
    }

    private val app = Harness.app()
    private val handle = HonuSipConnectionService.phoneAccountHandle(app)

    @Before fun start() {
        SipEngine.setContext(app)
        SipEngine.start()
    }

    private fun connect(peer: Peer) {
        SipAccount.save(app, SipAccount.Settings("127.0.0.1", peer.port, "alice", "pw"))
        SipAccount.connectIfConfigured(app)
    }

    private fun register(peer: Peer): String {
        connect(peer)
        Harness.waitFor { peer.has("REGISTER") { "Authorization:" in it } && SipEngine.regState.value is SipEngine.State.Registered }
        return uriOf(h(peer.got.last { it.startsWith("REGISTER") }, "Contact"))
    }

    @Test fun registersWithDigestAndReportsFailures() {
        val peer = Peer()
        register(peer)
        assertEquals(SipEngine.State.Registered(120), SipEngine.regState.value)
        val ha2 = md5("REGISTER:sip:127.0.0.1:${peer.port}")
        assertTrue(h(peer.got.last { "Authorization:" in it }, "Authorization").contains("response=\"${md5(md5("alice:test:pw") + ":n1:" + ha2)}\""))

        val denied = Peer { if (it.startsWith("REGISTER")) reply(it, "403 Forbidden") else null }
        connect(denied)
        Harness.waitFor { SipEngine.regState.value == SipEngine.State.RegistrationFailed(403, "Forbidden") }

        // A challenge is answered once; a second 401 is the final answer.
        val wrong = Peer { if (it.startsWith("REGISTER")) reply(it, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n2\"\r\n") else null }
        connect(wrong)
        Harness.waitFor { SipEngine.regState.value == SipEngine.State.RegistrationFailed(401, "Unauthorized") }
        assertEquals(setOf("1 REGISTER", "2 REGISTER"), wrong.got.map { h(it, "CSeq") }.toSet())
    }

    @Test fun incomingCallRingsThroughTelecomAnswersAndEndsOnBye() {
        val peer = Peer()
        val contact = register(peer)
        val callId = "in${System.nanoTime()}"
        peer.send(peer.req("INVITE", contact, callId))
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        Harness.waitFor { telecom.allIncomingCalls.isNotEmpty() && peer.has("SIP/2.0 180") }
        val record = telecom.lastIncomingCall
        @Suppress("DEPRECATION")
        assertEquals("5551234", record.extras.getParcelable<Uri>(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS)!!.schemeSpecificPart)

        val service = Robolectric.buildService(HonuSipConnectionService::class.java).create().get()
        val connection = service.onCreateIncomingConnection(handle, ConnectionRequest(handle, null, record.extras))
        assertEquals(Connection.STATE_RINGING, connection.state)
        connection.onAnswer()
        Harness.waitFor { peer.has("SIP/2.0 200") { h(it, "CSeq") == "1 INVITE" } && SipEngine.callState.value == SipEngine.CallState.Active }

        val ok = peer.got.first { it.startsWith("SIP/2.0 200") && h(it, "CSeq") == "1 INVITE" }
        peer.send(peer.req("BYE", contact, callId, h(ok, "To"), 2))
        Harness.waitFor { connection.state == Connection.STATE_DISCONNECTED }
        assertEquals(DisconnectCause.REMOTE, connection.disconnectCause.code)
        assertTrue(peer.has("SIP/2.0 200") { h(it, "CSeq") == "2 BYE" })
    }

    @Test fun outgoingCallReachesPeerAndHangsUpWithBye() {
        val peer = Peer { m ->
            if (!m.startsWith("INVITE")) registrar(m) else {
                send(reply(m, "180 Ringing"))
                reply(m, "200 OK", "Contact: <sip:5550100@127.0.0.1:$port>\r\n")
            }
        }
        register(peer)
        val service = Robolectric.buildService(HonuSipConnectionService::class.java).create().get()
        val request = ConnectionRequest(handle, Uri.fromParts("tel", "5550100", null), Bundle())
        val connection = service.onCreateOutgoingConnection(handle, request)
        assertEquals(Connection.STATE_DIALING, connection.state)
        Harness.waitFor { connection.state == Connection.STATE_ACTIVE }
        assertTrue(peer.has("INVITE sip:5550100@127.0.0.1:${peer.port} "))
        Harness.waitFor { peer.has("ACK") }

        connection.onDisconnect()
        Harness.waitFor { peer.has("BYE sip:5550100@127.0.0.1:${peer.port} ") }
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
    }

    @Test fun messageInIsStoredAndNotifiedAndOneOutReachesPeer() {
        val peer = Peer()
        val contact = register(peer)
        peer.send(peer.req("MESSAGE", contact, "m${System.nanoTime()}", extra = "Content-Type: text/plain\r\n", body = "hello"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        Harness.waitFor { nm.allNotifications.isNotEmpty() }
        assertTrue(peer.has("SIP/2.0 200") { h(it, "CSeq") == "1 MESSAGE" })
        val row = SnapshotStore.loadObjects(app, "sip_messages").single()
        assertEquals(listOf("5551234", "hello", false), listOf(row.getString("peer"), row.getString("body"), row.getBoolean("outgoing")))
        val n = nm.allNotifications.single()
        assertEquals("5551234", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("5551234", shadowOf(n.contentIntent).savedIntent.getStringExtra("address"))

        SipEngine.sendMessage("sip:bob@127.0.0.1:${peer.port}", "hi there")
        Harness.waitFor { peer.has("MESSAGE sip:bob@") { it.endsWith("hi there") && "text/plain" in it } }
    }
}

private fun h(m: String, name: String) =
    Regex("^$name: *(.*?)\r?$", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)).find(m)!!.groupValues[1]

private fun uriOf(nameAddr: String) = nameAddr.substringAfter('<').substringBefore('>')

private fun reply(m: String, status: String, extra: String = ""): String {
    val to = h(m, "To").let { if ("tag=" in it) it else "$it;tag=p" }
    return "SIP/2.0 $status\r\nVia: ${h(m, "Via")}\r\nFrom: ${h(m, "From")}\r\nTo: $to\r\n" +
        "Call-ID: ${h(m, "Call-ID")}\r\nCSeq: ${h(m, "CSeq")}\r\n${extra}Content-Length: 0\r\n\r\n"
}

private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
