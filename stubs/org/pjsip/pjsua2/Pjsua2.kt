// Stand-in for PJSIP's pjsua2 (native SIP and media library, not served by any registry).
// SKELETON ONLY: open under the SIP issue until the JAIN-SIP replacement is written.
package org.pjsip.pjsua2

class EpConfig
class TransportConfig { var port: Long = 0 }
class IpChangeParam
enum class pjsip_transport_type_e { PJSIP_TRANSPORT_UDP }
enum class pjmedia_type { PJMEDIA_TYPE_NONE, PJMEDIA_TYPE_AUDIO }

open class AudioMedia { fun startTransmit(sink: AudioMedia) {} }
class AudDevManager {
    val devCount: Long get() = 0
    val captureDevMedia: AudioMedia get() = AudioMedia()
    val playbackDevMedia: AudioMedia get() = AudioMedia()
}

class Endpoint {
    fun libCreate() {}
    fun libInit(cfg: EpConfig) {}
    fun libRegisterThread(name: String) {}
    fun transportCreate(type: pjsip_transport_type_e, cfg: TransportConfig): Int = TODO()
    fun libStart() {}
    fun audDevManager(): AudDevManager = AudDevManager()
    fun handleIpChange(prm: IpChangeParam) {}
}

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
    fun create(cfg: AccountConfig) { TODO() }
    fun delete() {}
    val info: AccountInfo get() = TODO()
    open fun onRegState(prm: OnRegStateParam) {}
    open fun onInstantMessage(prm: OnInstantMessageParam) {}
    open fun onIncomingCall(prm: OnIncomingCallParam) {}
}

class BuddyConfig { var uri: String = ""; var subscribe: Boolean = false }
class SendInstantMessageParam { var content: String = "" }
class Buddy {
    fun create(acc: Account, cfg: BuddyConfig) { TODO() }
    fun sendInstantMessage(prm: SendInstantMessageParam) { TODO() }
    fun delete() {}
}

class CallOpParam(val useDefaultCallSetting: Boolean = false) { var statusCode: Int = 0 }
class CallMediaInfo(val type: pjmedia_type)
class CallInfo(val stateText: String, val lastStatusCode: Int, val remoteUri: String, val media: List<CallMediaInfo>)
class OnCallStateParam
class OnCallMediaStateParam

open class Call(acc: Account, callId: Int) {
    val info: CallInfo get() = TODO()
    fun makeCall(dstUri: String, prm: CallOpParam) { TODO() }
    fun answer(prm: CallOpParam) { TODO() }
    fun hangup(prm: CallOpParam) { TODO() }
    fun dialDtmf(digits: String) { TODO() }
    fun delete() {}
    fun getAudioMedia(medIdx: Int): AudioMedia = AudioMedia()
    open fun onCallState(prm: OnCallStateParam) {}
    open fun onCallMediaState(prm: OnCallMediaStateParam) {}
}
