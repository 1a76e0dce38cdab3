package com.zenvilix.honufondailer

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Shared test set-up: permissions, waiting on background work, views, calls, the backend and token stand-ins. */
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

    /** [v] and every view below it. */
    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts shown at and below [v]. */
    fun texts(v: View) = views(v).mapNotNull { (it as? TextView)?.text?.toString() }

    /** A call from Telecom in [state], each command it sends to Telecom recorded in [sent] (a DTMF tone with its digit). */
    fun call(state: Int, sent: MutableList<String>, number: String = "8085551234", name: String = ""): Call {
        val adapter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, a ->
            sent += m.name + (if (m.name == "playDtmfTone") a[1] else ""); null
        } as IInCallAdapter
        val c = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null),
            from(String::class.java, "c1"), from(InCallAdapter::class.java, InCallAdapter(adapter)),
            from(String::class.java, app().packageName), from(Int::class.javaPrimitiveType, 35))
        shadowOf(c).setState(state)
        shadowOf(c).setDetails(Call.Details(state, "c1", Uri.parse("tel:$number"), 1, name, 1, null,
            0, 0, null, 0, null, 0, null, null, null, 0, null, 0, 0, null))
        return c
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
        TableProvider.tables["token"] = arrayOf("token", "email", "tier") to listOf(arrayOf<Any?>(token, email, tier))
        TableProvider.install("com.zenvilix.app.tokenprovider")
    }
}

/** Contacts / call log / token providers, which Robolectric lacks: rows per first path segment; a selection arg keeps rows whose last column is above it; updates are kept. */
class TableProvider : ContentProvider() {
    companion object {
        val tables = HashMap<String, Pair<Array<String>, List<Array<Any?>>>>()
        val updates = mutableListOf<ContentValues>()
        fun install(vararg authorities: String) = authorities.forEach { Robolectric.buildContentProvider(TableProvider::class.java).create(it) }
    }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = tables[u.pathSegments[0]]?.let { (cols, rows) ->
        MatrixCursor(cols).apply { rows.filter { a == null || (it.last() as Long) > a[0].toLong() }.forEach { addRow(it) } }
    }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0.also { updates += v!! }
}

/** A SIP peer on 127.0.0.1: keeps what it gets, answers with [answer], talks to the app's last source. */
class SipPeer(val answer: SipPeer.(String) -> String? = { registrar(it) }) {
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

/** The value of SIP header [name] in message [m]. */
fun h(m: String, name: String) =
    Regex("^$name: *(.*?)\r?$", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)).find(m)!!.groupValues[1]

fun uriOf(nameAddr: String) = nameAddr.substringAfter('<').substringBefore('>')

/** A response with [status] to request [m]. */
fun reply(m: String, status: String, extra: String = ""): String {
    val to = h(m, "To").let { if ("tag=" in it) it else "$it;tag=p" }
    return "SIP/2.0 $status\r\nVia: ${h(m, "Via")}\r\nFrom: ${h(m, "From")}\r\nTo: $to\r\n" +
        "Call-ID: ${h(m, "Call-ID")}\r\nCSeq: ${h(m, "CSeq")}\r\n${extra}Content-Length: 0\r\n\r\n"
}
