// Stand-in for PJSIP's pjsua2 Account and Buddy (native SIP and media library, not served by any
// registry): hands REGISTER (with digest auth, renewed before it expires) and MESSAGE on to
// JAIN-SIP, see Endpoint.
package org.pjsip.pjsua2

import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import javax.sip.header.AuthorizationHeader
import javax.sip.header.CSeqHeader
import javax.sip.header.ContactHeader
import javax.sip.header.ExpiresHeader
import javax.sip.header.ViaHeader
import javax.sip.message.Request

class AuthCredInfo(val scheme: String, val realm: String, val username: String, val dataType: Int, val data: String)
class AccountRegConfig { var registrarUri: String = "" }
class AccountSipConfig { val authCreds: MutableList<AuthCredInfo> = mutableListOf() }
class AccountNatConfig { var udpKaIntervalSec: Long = 0 }
class AccountConfig {
    var idUri: String = ""
    val regConfig = AccountRegConfig()
    val sipConfig = AccountSipConfig()
    val natConfig = AccountNatConfig()
}
class AccountInfo(val regIsActive: Boolean, val regExpiresSec: Long)
class OnRegStateParam(val code: Int, val reason: String)
class OnInstantMessageParam(val fromUri: String, val msgBody: String)
class SipRxData(val wholeMsg: String)
class OnIncomingCallParam(val callId: Int, val rdata: SipRxData?)

open class Account {
    internal lateinit var cfg: AccountConfig
    @Volatile private var active = false
    @Volatile private var expires = 0L
    private var renewal: TimerTask? = null

    /** Takes the incoming calls and messages, and sends REGISTER (300 s, like pjsua) to the registrar. */
    fun create(cfg: AccountConfig) {
        this.cfg = cfg
        val ep = Endpoint.instance!!
        ep.account = this
        val req = ep.request(Request.REGISTER, cfg.regConfig.registrarUri, cfg.idUri, cfg.idUri)
        req.addHeader(ep.headers.createExpiresHeader(300))
        register(ep, req)
    }

    /** Sends [req]; a granted registration is sent again at half the time granted. */
    private fun register(ep: Endpoint, req: Request) {
        ep.send(req) { res, ct ->
            val code = res?.statusCode ?: 408
            if (code >= 200) {
                active = code / 100 == 2
                expires = if (!active) 0L else (res?.getHeader(ContactHeader.NAME) as? ContactHeader)?.expires?.takeIf { it >= 0 }?.toLong()
                    ?: (res?.getHeader(ExpiresHeader.NAME) as? ExpiresHeader)?.expires?.toLong() ?: 300L
                onRegState(OnRegStateParam(code, res?.reasonPhrase ?: "Request Timeout"))
                if (active) renew(ep, ct.request)
            }
        }
    }

    /** The renewal: [last] again with the same Call-ID and the next CSeq; its challenge is answered as before. */
    @Synchronized private fun renew(ep: Endpoint, last: Request) {
        if (ep.account !== this) return
        renewal = timer.schedule(expires * 500) {
            register(ep, (last.clone() as Request).apply {
                removeHeader(AuthorizationHeader.NAME)
                (getHeader(CSeqHeader.NAME) as CSeqHeader).apply { seqNumber += 1 }
                (getHeader(ViaHeader.NAME) as ViaHeader).removeParameter("branch")
            })
        }
    }

    /** Stops taking incoming calls and messages and renewing the registration (no un-REGISTER is sent). */
    @Synchronized fun delete() {
        renewal?.cancel()
        val ep = Endpoint.instance ?: return
        if (ep.account === this) ep.account = null
    }

    val info: AccountInfo get() = AccountInfo(active, expires)
    open fun onRegState(prm: OnRegStateParam) {}
    open fun onInstantMessage(prm: OnInstantMessageParam) {}
    open fun onIncomingCall(prm: OnIncomingCallParam) {}

    private companion object {
        val timer = Timer("pjsua2-registration", true)
    }
}

class BuddyConfig { var uri: String = ""; var subscribe: Boolean = false }
class SendInstantMessageParam { var content: String = "" }

class Buddy {
    private lateinit var acc: Account
    private lateinit var uri: String

    fun create(acc: Account, cfg: BuddyConfig) { this.acc = acc; uri = cfg.uri }

    /** A text/plain MESSAGE from the account to the buddy. */
    fun sendInstantMessage(prm: SendInstantMessageParam) {
        val ep = Endpoint.instance!!
        ep.send(ep.request(Request.MESSAGE, uri, acc.cfg.idUri, body = prm.content, type = "text/plain"))
    }

    fun delete() {}
}
