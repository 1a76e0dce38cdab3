// Stand-in for PJSIP's pjsua2 Call (native SIP and media library, not served by any registry):
// hands INVITE / CANCEL / BYE on to JAIN-SIP (see Endpoint) and reports pjsua's state texts;
// media is not done (the SDP offers an inactive audio stream, CallInfo.media is empty).
package org.pjsip.pjsua2

import javax.sip.ClientTransaction
import javax.sip.Dialog
import javax.sip.ServerTransaction
import javax.sip.header.CSeqHeader
import javax.sip.header.CallIdHeader
import javax.sip.header.FromHeader
import javax.sip.header.ToHeader
import javax.sip.message.Request
import javax.sip.message.Response

class CallOpParam(val useDefaultCallSetting: Boolean = false) { var statusCode: Int = 0 }
class CallMediaInfo(val type: pjmedia_type)
class CallInfo(val stateText: String, val lastStatusCode: Int, val remoteUri: String, val media: List<CallMediaInfo>)
class OnCallStateParam
class OnCallMediaStateParam

private const val SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=pjsua2\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\na=inactive\r\n"

/** [callId] -1 for a new outgoing call, else the id of an incoming one from Account.onIncomingCall. */
open class Call(private val acc: Account, callId: Int) {
    private val ep = Endpoint.instance!!
    private var state = "NULL"
    private var code = 0
    private var remote = ""
    private var invite: ClientTransaction? = null // outgoing
    private val st: ServerTransaction? = ep.incoming.remove(callId) // incoming
    private var dialog: Dialog? = null // once answered
    private val tag = ep.tag()

    init {
        st?.request?.let { bind(it); remote = (it.getHeader(FromHeader.NAME) as FromHeader).address.toString() }
        if (st != null) state = "INCOMING"
    }

    val info: CallInfo get() = CallInfo(state, code, remote, emptyList())

    private fun bind(req: Request) { ep.calls[(req.getHeader(CallIdHeader.NAME) as CallIdHeader).callId] = this }

    @Synchronized private fun set(s: String, c: Int) {
        if (state == "DISCONNCTD") return
        state = s
        code = c
        if (s == "DISCONNCTD") ep.calls.values.remove(this)
        onCallState(OnCallStateParam())
    }

    /** INVITE with a minimal SDP offer; responses drive EARLY / CONNECTING / CONFIRMED / DISCONNCTD. */
    fun makeCall(dstUri: String, prm: CallOpParam) {
        val req = ep.request(Request.INVITE, dstUri, acc.cfg.idUri, body = SDP, type = "application/sdp")
        remote = dstUri
        bind(req)
        set("CALLING", 0)
        invite = ep.send(req) { res, ct -> responded(res, ct) }
    }

    private fun responded(res: Response?, ct: ClientTransaction) {
        invite = ct
        val c = res?.statusCode ?: 408
        when {
            c == 100 -> {}
            c < 200 -> set("EARLY", c)
            c < 300 -> {
                val d = ct.dialog.also { dialog = it }
                set("CONNECTING", c)
                d.sendAck(d.createAck((res!!.getHeader(CSeqHeader.NAME) as CSeqHeader).seqNumber))
                set("CONFIRMED", c)
            }
            else -> set("DISCONNCTD", c)
        }
    }

    private fun respond(c: Int) {
        val r = ep.messages.createResponse(c, st!!.request)
        (r.getHeader(ToHeader.NAME) as ToHeader).tag = tag
        r.addHeader(ep.contact(acc.cfg.idUri))
        if (c == 200) r.setContent(SDP, ep.headers.createContentTypeHeader("application", "sdp"))
        st.sendResponse(r)
    }

    internal fun ring() = respond(180)

    /** 200 sends the answer (CONNECTING until the caller's ACK makes it CONFIRMED). */
    fun answer(prm: CallOpParam) {
        respond(prm.statusCode)
        if (prm.statusCode / 100 == 2) {
            dialog = st!!.dialog
            set("CONNECTING", prm.statusCode)
        }
    }

    internal fun acked() { if (state == "CONNECTING") set("CONFIRMED", code) }

    /** The far end's BYE (200) or CANCEL (487, answered here on the INVITE too). */
    internal fun ended(c: Int) {
        if (c == 487) respond(487)
        set("DISCONNCTD", c)
    }

    /** CANCEL before an outgoing call is answered, BYE once answered, else a final answer (486 by default) to an incoming one. */
    fun hangup(prm: CallOpParam) {
        val d = dialog
        when {
            state == "DISCONNCTD" -> {}
            d != null -> {
                d.sendRequest(ep.provider.getNewClientTransaction(d.createRequest(Request.BYE)))
                set("DISCONNCTD", code)
            }
            st != null -> {
                val c = prm.statusCode.takeIf { it > 0 } ?: 486
                respond(c)
                set("DISCONNCTD", c)
            }
            else -> ep.provider.getNewClientTransaction(invite!!.createCancel()).sendRequest()
        }
    }

    /** DTMF goes in the media stream, which is not done. */
    fun dialDtmf(digits: String) {}
    fun delete() {}
    fun getAudioMedia(medIdx: Int): AudioMedia = AudioMedia()
    open fun onCallState(prm: OnCallStateParam) {}
    open fun onCallMediaState(prm: OnCallMediaStateParam) {}
}
