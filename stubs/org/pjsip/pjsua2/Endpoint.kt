// Stand-in for PJSIP's pjsua2 Endpoint (native SIP and media library, not served by any registry):
// hands the SIP signalling on to JAIN-SIP over UDP on 127.0.0.1; media is not done.
package org.pjsip.pjsua2

import gov.nist.javax.sip.SipStackImpl
import gov.nist.javax.sip.address.AddressFactoryImpl
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper
import gov.nist.javax.sip.clientauthutils.UserCredentials
import gov.nist.javax.sip.header.HeaderFactoryImpl
import gov.nist.javax.sip.message.MessageFactoryImpl
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.sip.ClientTransaction
import javax.sip.DialogTerminatedEvent
import javax.sip.IOExceptionEvent
import javax.sip.RequestEvent
import javax.sip.ResponseEvent
import javax.sip.ServerTransaction
import javax.sip.SipListener
import javax.sip.SipProvider
import javax.sip.TimeoutEvent
import javax.sip.TransactionTerminatedEvent
import javax.sip.address.AddressFactory
import javax.sip.address.SipURI
import javax.sip.header.AuthorizationHeader
import javax.sip.header.CallIdHeader
import javax.sip.header.ContactHeader
import javax.sip.header.FromHeader
import javax.sip.header.HeaderFactory
import javax.sip.header.ProxyAuthorizationHeader
import javax.sip.message.MessageFactory
import javax.sip.message.Request
import javax.sip.message.Response
import kotlin.random.Random

class EpConfig
class TransportConfig { var port: Long = 0 }
class IpChangeParam
enum class pjsip_transport_type_e { PJSIP_TRANSPORT_UDP }

/** What a client transaction's owner does with its final/provisional response (null = timeout). */
internal typealias OnResponse = (Response?, ClientTransaction) -> Unit

class Endpoint : SipListener {
    internal lateinit var headers: HeaderFactory
    internal lateinit var messages: MessageFactory
    internal lateinit var addresses: AddressFactory
    internal lateinit var provider: SipProvider
    private lateinit var stack: SipStackImpl
    private lateinit var auth: AuthenticationHelper
    internal val host = "127.0.0.1"
    private var port = 0

    /** The account that gets incoming calls and messages (the last one created). */
    internal var account: Account? = null
    /** Calls by SIP Call-ID, and incoming INVITEs waiting for their Call by pjsua call id. */
    internal val calls = ConcurrentHashMap<String, Call>()
    internal val incoming = ConcurrentHashMap<Int, ServerTransaction>()
    private val nextCallId = AtomicInteger()

    fun libCreate() { instance = this }

    fun libInit(cfg: EpConfig) {
        // JAIN-SIP's "gov.nist" implementation made directly (what SipFactory would load by name).
        stack = SipStackImpl(Properties().apply {
            setProperty("javax.sip.STACK_NAME", "pjsua2-${System.nanoTime()}")
            setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0")
        })
        headers = HeaderFactoryImpl()
        messages = MessageFactoryImpl()
        addresses = AddressFactoryImpl()
        // Digest answers to 401/407 come from the current account's first credentials.
        auth = stack.getAuthenticationHelper({ _, realm ->
            val c = account!!.cfg.sipConfig.authCreds.first()
            object : UserCredentials {
                override fun getUserName() = c.username
                override fun getPassword() = c.data
                override fun getSipDomain() = realm
            }
        }, headers)
    }

    fun libRegisterThread(name: String) {}

    /** Port 0 = a free port the OS picks. */
    fun transportCreate(type: pjsip_transport_type_e, cfg: TransportConfig): Int {
        port = if (cfg.port == 0L) DatagramSocket(0, InetAddress.getByName(host)).use { it.localPort } else cfg.port.toInt()
        provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"))
        provider.addSipListener(this)
        return 0
    }

    fun libStart() { stack.start() }
    /** Destroys the library: its stack stops and another Endpoint may be created. */
    fun delete() { runCatching { stack.stop() }; if (instance === this) instance = null }
    fun audDevManager(): AudDevManager = AudDevManager()
    fun handleIpChange(prm: IpChangeParam) {}

    internal fun tag() = Random.nextLong().toULong().toString(16)

    /** Contact of this transport for the user of SIP URI [id]. */
    internal fun contact(id: String): ContactHeader = headers.createContactHeader(
        addresses.createAddress(addresses.createSipURI((addresses.createURI(id) as SipURI).user, "$host:$port")))

    /** A new out-of-dialog request to [uri] from [from] to [to], with [body] of [type] ("text/plain") if given. */
    internal fun request(method: String, uri: String, from: String, to: String = uri, body: String? = null, type: String = ""): Request {
        val req = messages.createRequest(
            addresses.createURI(uri), method, provider.newCallId, headers.createCSeqHeader(1L, method),
            headers.createFromHeader(addresses.createAddress(from), tag()), headers.createToHeader(addresses.createAddress(to), null),
            listOf(headers.createViaHeader(host, port, "udp", null)), headers.createMaxForwardsHeader(70),
        )
        req.addHeader(contact(from))
        if (body != null) req.setContent(body, headers.createContentTypeHeader(type.substringBefore('/'), type.substringAfter('/')))
        return req
    }

    internal fun send(req: Request, onResponse: OnResponse? = null): ClientTransaction =
        provider.getNewClientTransaction(req).apply { applicationData = onResponse; sendRequest() }

    internal fun reply(evt: RequestEvent, code: Int) {
        (evt.serverTransaction ?: provider.getNewServerTransaction(evt.request))
            .sendResponse(messages.createResponse(code, evt.request))
    }

    override fun processRequest(evt: RequestEvent) {
        val req = evt.request
        val callId = (req.getHeader(CallIdHeader.NAME) as CallIdHeader).callId
        val call = calls[callId]
        when (req.method) {
            Request.INVITE -> {
                val id = nextCallId.incrementAndGet()
                incoming[id] = evt.serverTransaction ?: provider.getNewServerTransaction(req)
                account?.onIncomingCall(OnIncomingCallParam(id, SipRxData(req.toString())))
                calls[callId]?.ring()
            }
            Request.ACK -> call?.acked()
            Request.BYE -> { reply(evt, 200); call?.ended(200) }
            Request.CANCEL -> { reply(evt, 200); call?.ended(487) }
            Request.MESSAGE -> {
                reply(evt, 200)
                val from = (req.getHeader(FromHeader.NAME) as FromHeader).address.toString()
                account?.onInstantMessage(OnInstantMessageParam(from, String(req.rawContent ?: ByteArray(0))))
            }
            else -> reply(evt, 405)
        }
    }

    override fun processResponse(evt: ResponseEvent) {
        val ct = evt.clientTransaction ?: return
        val res = evt.response
        val req = ct.request
        // A 401/407 challenge is answered once (JAIN-SIP's digest helper; loose routing keeps the
        // request URI as it was); a second one is the final answer.
        if ((res.statusCode == 401 || res.statusCode == 407) &&
            req.getHeader(AuthorizationHeader.NAME) == null && req.getHeader(ProxyAuthorizationHeader.NAME) == null
        ) {
            auth.handleChallenge(res, ct, provider, 5, true).apply { applicationData = ct.applicationData; sendRequest() }
            return
        }
        @Suppress("UNCHECKED_CAST")
        (ct.applicationData as? OnResponse)?.invoke(res, ct)
    }

    override fun processTimeout(evt: TimeoutEvent) {
        val ct = evt.clientTransaction ?: return
        @Suppress("UNCHECKED_CAST")
        (ct.applicationData as? OnResponse)?.invoke(null, ct)
    }

    override fun processIOException(evt: IOExceptionEvent) {}
    override fun processTransactionTerminated(evt: TransactionTerminatedEvent) {}
    override fun processDialogTerminated(evt: DialogTerminatedEvent) {}

    internal companion object {
        var instance: Endpoint? = null
    }
}
