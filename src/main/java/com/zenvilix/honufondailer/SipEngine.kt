package com.zenvilix.honufondailer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.util.Log
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.Buddy
import org.pjsip.pjsua2.BuddyConfig
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.IpChangeParam
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnInstantMessageParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.SendInstantMessageParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_transport_type_e

/**
 * Singleton wrapper around a single pjsua2 endpoint, one SIP account,
 * and the current active call. State is exposed as StateFlows so the
 * UI can observe without coupling to the JNI callback threads — pjsua2
 * calls back from PJSIP's own threads, never from the main thread.
 *
 * `regState` is this phone's own registration lifecycle (idle →
 * registering → registered / failed), driven by [HonuAccount.onRegState].
 * `callState` is the current call's lifecycle (none → calling/incoming
 * → active → ended), driven by [HonuCall.onCallState]. These are two
 * independent pjsua2 callbacks with their own lifecycle.
 */
object SipEngine {

    private const val PJSUA_INVALID_ID = -1
    private const val TAG = "SipEngine"

    sealed class State {
        object Idle : State()
        object Registering : State()
        data class Registered(val expiresSeconds: Int) : State()
        data class RegistrationFailed(val statusCode: Int, val reason: String) : State()
    }

    data class SipTextMessage(
        val peer: String,
        val body: String,
        val outgoing: Boolean,
        val timestamp: Long,
    )

    sealed class CallState {
        /** No call. */
        object None : CallState()
        /** Outgoing: dialed, hasn't started connecting yet. */
        object Calling : CallState()
        /** Incoming: waiting for the user to pick up/hang up. */
        data class Incoming(val fromUri: String, val fromDisplayName: String) : CallState()
        /** Outgoing: far end is ringing. */
        object Ringing : CallState()
        /** Outgoing: connecting (before Active). */
        object Connecting : CallState()
        /** Connected and talking. */
        object Active : CallState()
        /** Ended, either side. */
        data class Disconnected(val statusCode: Int) : CallState()
    }

    private val _regState = MutableStateFlow<State>(State.Idle)
    val regState: StateFlow<State> = _regState

    private val _callState = MutableStateFlow<CallState>(CallState.None)
    val callState: StateFlow<CallState> = _callState

    private var endpoint: Endpoint? = null
    private var account: HonuAccount? = null
    @Volatile private var started = false

    private var activeCall: HonuCall? = null

    /**
     * Incoming SIP MESSAGEs are stored and alerted on a background thread
     * started from [HonuAccount.onInstantMessage]. [messageListener] is the
     * optional UI side of that, called on the main thread.
     */
    @Volatile private var messageListener: ((SipTextMessage) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Same idea as [messageListener], but for call lifecycle changes.
     * Fired on the main thread, so a listener can touch the view system
     * directly.
     */
    @Volatile private var connectionListener: ((CallState) -> Unit)? = null

    fun setConnectionListener(listener: ((CallState) -> Unit)?) {
        connectionListener = listener
    }

    private fun notifyConnectionListener(state: CallState) {
        val listener = connectionListener ?: return
        mainHandler.post {
            runCatching { listener(state) }
                .onFailure {
                    CrashReporter.log(
                        "SIP",
                        "connectionListener THREW for $state: ${it.javaClass.simpleName}: ${it.message}"
                    )
                }
        }
    }

    private fun scheduleCallDelete(call: HonuCall) {
        // Defer deletion to give native call cleanup time to complete
        cleanupScheduler.schedule({
            sipThread.execute {
                activeCalls.remove(call)
                runCatching {
                    call.delete()
                }.onFailure {
                    CrashReporter.log("SIP", "call delete FAILED: ${it.javaClass.simpleName}: ${it.message}")
                }
            }
        }, 15, TimeUnit.SECONDS)
    }

    @Volatile private var appContext: Context? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val activeCalls = Collections.synchronizedSet(HashSet<HonuCall>())
    private val cleanupScheduler = Executors.newSingleThreadScheduledExecutor()

    
    fun setMessageListener(listener: ((SipTextMessage) -> Unit)?) {
        messageListener = listener
    }

    private fun notifyMessageListener(msg: SipTextMessage) {
        val listener = messageListener ?: return
        mainHandler.post {
            runCatching { listener(msg) }
                .onFailure {
                    CrashReporter.log("SIP", "messageListener THREW: ${it.javaClass.simpleName}: ${it.message}")
                }
        }
    }

    // All pjsua2 calls go through this single, named thread.
    internal val sipThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SipEngine")
    }

    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    /** Starts the endpoint on [sipThread]; returns immediately.
     *  State is observed via [regState]/[callState]/UI listeners. */
    fun start() {
        sipThread.execute { startInternal() }
    }

    fun register(server: String, port: Int, username: String, password:String) {
        sipThread.execute { registerInternal(server, port, username, password) }
    }

    fun makeCall(destinationUri: String) {
        sipThread.execute { makeCallInternal(destinationUri) }
    }

    /**
     * Sends [body] as a SIP MESSAGE to [destinationUri].
     * PJSIP sends it through a "Buddy" object (no presence subscription) -
     * here we create one just long enough to send the message, then
     * discard it.
     */
    fun sendMessage(destinationUri: String, body: String) {
        sipThread.execute { sendMessageInternal(destinationUri, body) }
    }

    fun resetCallState() {
        _callState.value = CallState.None
    }

    private fun sendMessageInternal(destinationUri: String, body: String) {
        val acc = account
        if (acc == null) {
            CrashReporter.log("SIP", "sendMessage REFUSED: no account (regState=${_regState.value})")
            return
        }

        var buddy: Buddy? = null
        try {
            val bcfg = BuddyConfig().apply {
                uri = destinationUri
                subscribe = false
            }
            buddy = Buddy().apply { create(acc, bcfg) }
            val prm = SendInstantMessageParam()
            prm.content = body
            buddy.sendInstantMessage(prm)
            CrashReporter.log("SIP", "sendMessage to $destinationUri: sent without throwing")
        } catch (t: Throwable) {
            CrashReporter.log("SIP", "sendMessage FAILED: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            runCatching { buddy?.delete() }
        }
    }

    fun answer() {
        sipThread.execute {
            val call = activeCall
            if (call == null) {
                CrashReporter.log("SIP", "answer() REFUSED: no activeCall")
                return@execute
            }
            CrashReporter.log("SIP", "answer() called")
            runCatching {
                val prm = CallOpParam().apply { statusCode = 200 }
                call.answer(prm)
            }.onFailure {
                CrashReporter.log("SIP", "answer FAILED: ${it.javaClass.simpleName}: ${it.message}")
            }
        }
    }

    fun hangup() {
        sipThread.execute {
            val call = activeCall
            if (call == null) {
                CrashReporter.log("SIP", "hangup() REFUSED: no activeCall")
                return@execute
            }
            CrashReporter.log("SIP", "hangup() called")
            runCatching {
                call.hangup(CallOpParam(true))
            }.onFailure {
                CrashReporter.log("SIP", "hangup FAILED: ${it.javaClass.simpleName}: ${it.message}")
            }
        }
    }

    fun sendDtmf(digit: Char) {
        sipThread.execute {
            val call = activeCall ?: return@execute
            runCatching {
                call.dialDtmf(digit.toString())
            }.onFailure {
                Log.e(TAG, "DTMF failed", it)
            }
        }
    }

    private fun startInternal() {
        if (started) return
        val ep = Endpoint()
        try {
            ep.libCreate()
            ep.libInit(EpConfig())

            // Register the current (SIP) thread with PJSIP; a failure here
            // is only logged, it doesn't stop the endpoint start.
            runCatching {
                ep.libRegisterThread(Thread.currentThread().name)
            }.onFailure {
                CrashReporter.log("SIP", "libRegisterThread FAILED: ${it.message}")
            }

            // port 0 = let the OS pick
            val tcfg = TransportConfig().apply { port = 0 }
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, tcfg)
            ep.libStart()
            endpoint = ep
            started = true
            Log.i(TAG, "pjsua2 endpoint started")
            CrashReporter.log("SIP", "endpoint started (thread=${Thread.currentThread().name})")
            registerNetworkChangeCallback()

            // Logs how many audio devices PJSIP's audio device manager sees.
            runCatching {
                val devCount = ep.audDevManager().devCount
                CrashReporter.log("SIP", "audio devices detected: $devCount")
            }.onFailure {
                CrashReporter.log("SIP", "audio device enumeration FAILED: ${it.javaClass.simpleName}: ${it.message}")
            }

        } catch (t: Throwable) {
            Log.e(TAG, "Endpoint start failed", t)
            CrashReporter.log("SIP", "endpoint start FAILED: ${t.javaClass.simpleName}: ${t.message}")
            // Destroys the library so that a later start can create it again.
            runCatching { ep.delete() }
            _regState.value = State.RegistrationFailed(0, t.message ?: "endpoint start failed")
        }
    }

    private fun registerNetworkChangeCallback() {
        val context = appContext ?: return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                CrashReporter.log("SIP", "network changed, calling handleIpChange")
                sipThread.execute {
                    runCatching { endpoint?.handleIpChange(IpChangeParam()) }
                        .onFailure {
                            CrashReporter.log("SIP", "handleIpChange FAILED: ${it.javaClass.simpleName}: ${it.message}")
                        }
                }
            }
        }
        runCatching {
            cm.registerDefaultNetworkCallback(callback)
        }.onFailure {
            CrashReporter.log("SIP", "registerDefaultNetworkCallback FAILED: ${it.javaClass.simpleName}: ${it.message}")
        }
        networkCallback = callback
    }

    /** The SIP server's host part: the port is named only when it isn't SIP's default 5060. */
    internal fun serverWithPort(server: String, port: Int) = if (port != 5060) "$server:$port" else server

    private fun registerInternal(server: String, port: Int, username: String, password: String) {
        if (!started) startInternal()
        if (endpoint == null) return

        // release any previous account before creating a new one
        account?.runCatching { delete() }?.onFailure { Log.w(TAG, "old account delete failed", it) }
        account = null

        _regState.value = State.Registering

        val serverWithPort = serverWithPort(server, port)
        CrashReporter.log("SIP", "register: $username@$serverWithPort (thread=${Thread.currentThread().name})")

        val cfg = AccountConfig().apply {
            idUri = "sip:$username@$serverWithPort"
            regConfig.registrarUri = "sip:$serverWithPort"
            sipConfig.authCreds.add(
                AuthCredInfo("digest", "*", username, 0, password)
            )
            // keep-alive ping every 30 s
            natConfig.udpKaIntervalSec = 30
        }

        runCatching {
            account = HonuAccount().apply { create(cfg) }
            CrashReporter.log("SIP", "account created, awaiting REGISTER response")
        }.onFailure {
            Log.e(TAG, "Account create failed", it)
            CrashReporter.log("SIP", "account create FAILED: ${it.javaClass.simpleName}: ${it.message}")
            _regState.value = State.RegistrationFailed(0, it.message ?: "account create failed")
        }
    }


    private fun makeCallInternal(destinationUri: String) {
        val acc = account
        if (acc == null) {
            Log.w(TAG, "makeCall with no registered account")
            CrashReporter.log("SIP", "makeCall REFUSED: no account (regState=${_regState.value})")
            return
        }
        CrashReporter.log("SIP", "makeCall: $destinationUri (thread=${Thread.currentThread().name})")
        runCatching {
            val call = HonuCall(acc)
            activeCall = call
            _callState.value = CallState.Calling
            call.makeCall(destinationUri, CallOpParam(true))
            CrashReporter.log("SIP", "makeCall returned without throwing")
        }.onFailure {
            Log.e(TAG, "makeCall failed", it)
            CrashReporter.log("SIP", "makeCall FAILED: ${it.javaClass.simpleName}: ${it.message}")
            // The call that failed to start is let go and deleted.
            activeCall?.let { c -> activeCall = null; scheduleCallDelete(c) }
            _callState.value = CallState.Disconnected(0)
        }
    }

    /**
     * The caller's identity as pulled out of an incoming INVITE's full SIP
     * message text: the chosen header value exactly as it appears on the
     * wire, plus any `"Display Name"` quoted in it. `P-Asserted-Identity`
     * takes priority over `Remote-Party-ID`, which takes priority over the
     * plain `From:` header.
     */
    data class CallerIdentity(val uri: String, val displayName: String)

    private fun incomingCallerIdentity(rawInvite: String): CallerIdentity? {
        if (rawInvite.isBlank()) return null

        val chosen = sipHeaderValue(rawInvite, "P-Asserted-Identity")
            ?: sipHeaderValue(rawInvite, "Remote-Party-ID")
            ?: sipHeaderValue(rawInvite, "From")
            ?: return null

        // Guard against a header value we can't actually identify a caller from
        // (e.g. literal "unavailable"); callers fall back to their own default
        // rather than acting on a non-SIP-URI string.
        if (!chosen.contains("sip:") && !chosen.contains("sips:") && !chosen.contains("tel:")) {
            return null
        }

        val displayName = Regex("\"([^\"]*)\"")
            .find(chosen)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?: ""
        return CallerIdentity(uri = chosen.trim(), displayName = displayName)
    }

    /**
     * Finds a SIP header by name in a raw SIP message and returns its value,
     * including any RFC 3261 §7.3.1 header folding (continuation lines joined
     * with a single space), without needing a full SIP parser.
     */
    private fun sipHeaderValue(msg: String, header: String): String? {
        val lines = msg.split(Regex("\r?\n"))
            for (i in lines.indices) {
                val line = lines[i]
                val colon = line.indexOf(':')
                if (colon <= 0) continue
                if (!line.substring(0, colon).trim().equals(header, ignoreCase = true)) continue

                val firstValue = line.substring(colon + 1).trim()
                if (i + 1 >= lines.size) return firstValue

                val sb = StringBuilder(firstValue)
                var j = i + 1
                while (j < lines.size) {
                    val cont = lines[j]
                    if (cont.isEmpty() || (cont[0] != ' ' && cont[0] != '\t')) break
                    sb.append(' ').append(cont.trim())
                    j++
                }
                return sb.toString()
        }
        return null
    }

    // The SIP account; its pjsua2 callbacks drive [regState], incoming
    // calls and incoming messages.
    private class HonuAccount : Account() {
        override fun onRegState(prm: OnRegStateParam) {
            val info = runCatching { info }.getOrNull()
            _regState.value = if (info != null && info.regIsActive) {
                CrashReporter.log("SIP", "REGISTERED, expires ${info.regExpiresSec}s")
                State.Registered(info.regExpiresSec.toInt())
            } else {
                CrashReporter.log("SIP", "registration FAILED: code=${prm.code} reason=${prm.reason}")
                State.RegistrationFailed(prm.code, prm.reason)
            }
        }

        override fun onInstantMessage(imprm: OnInstantMessageParam) {
            // A failure reading either field falls back to an empty string.
            val fromUri = runCatching { imprm.fromUri }.getOrDefault("")
            val body = runCatching { imprm.msgBody }.getOrDefault("")

            val peer = Regex("sip:([^@>]+)@").find(fromUri)?.groupValues?.get(1) ?: fromUri
            CrashReporter.log("SIP", "instant message from $peer")

            val msg = SipTextMessage(
                peer = peer,
                body = body,
                outgoing = false,
                timestamp = System.currentTimeMillis(),
            )
            val context = appContext
            // Storing, the listener and the alerts run off PJSIP's thread.
            Thread {
                runCatching {
                    SipMessageStore.append(context, msg)
                }.onFailure {
                    CrashReporter.log("SIP", "message store FAILED: ${it.javaClass.simpleName}: ${it.message}")
                }
                notifyMessageListener(msg)
                if (context == null) {
                    CrashReporter.log("SIP", "message alert SKIPPED: no context set")
                } else {
                    SipAlerts.playMessageAlert(context, peer)
                    // Also shows the message in the notification shade.
                    SipMessageStore.postNotification(context, peer, body)
                }
            }.start()
        }

        override fun onIncomingCall(iprm: OnIncomingCallParam) {
            val call = HonuCall(this, iprm.callId)
            // One call at a time: a call arriving during another is answered busy.
            if (activeCall != null) { runCatching { call.hangup(CallOpParam().apply { statusCode = 486 }) }; return }
            activeCall = call
            val callInfo = runCatching { call.info }.getOrNull()

            val wholeMsg = runCatching { iprm.rdata?.wholeMsg }.getOrNull() ?: ""
            val identity = incomingCallerIdentity(wholeMsg)
            val fromUri = identity?.uri ?: callInfo?.remoteUri ?: ""
            CrashReporter.log("SIP", "incoming call from $fromUri")

            _callState.value = CallState.Incoming(fromUri, identity?.displayName ?: "")

            val context = appContext
            if (context == null) {
                CrashReporter.log("SIP", "addNewIncomingCall SKIPPED: no context set")
                return
            }
            // Hand the call to Telecom through HonuSipConnectionService's
            // phone account, with just the user part of the SIP URI as a
            // tel: address.
            val userMatch = Regex("sip:([^@>]+)@").find(fromUri)
            val number = userMatch?.groupValues?.get(1) ?: fromUri

            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("tel", number, null))
            }
            runCatching {
                val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                telecom.addNewIncomingCall(HonuSipConnectionService.phoneAccountHandle(context), extras)
                CrashReporter.log("SIP", "addNewIncomingCall: number=$number")
            }.onFailure {
                CrashReporter.log("SIP", "addNewIncomingCall FAILED: ${it.javaClass.simpleName}: ${it.message}")
            }
        }
    }

    // One call; its pjsua2 callbacks drive [callState] and the audio bridge.
    private class HonuCall(acc: Account, callId: Int = PJSUA_INVALID_ID) : Call(acc, callId) {
        
        init {
            activeCalls.add(this)
        }
        
        override fun onCallState(prm: OnCallStateParam) {
            val ci = runCatching { info }.getOrNull() ?: return
            CrashReporter.log("SIP", "call state -> ${ci.stateText} (lastStatusCode=${ci.lastStatusCode})")
            val newState = when (ci.stateText) {
                "CALLING" -> CallState.Calling
                "EARLY" -> CallState.Ringing
                "CONNECTING" -> CallState.Connecting
                "CONFIRMED" -> CallState.Active
                "DISCONNCTD" -> CallState.Disconnected(ci.lastStatusCode)
                else -> null // other states are ignored
            } ?: return
            if (newState is CallState.Disconnected) {
                // Defer deletion; only the active call clears its reference and reports the end
                scheduleCallDelete(this)
                if (activeCall !== this) return
                activeCall = null
            }
            SipAlerts.stopRinging(appContext, "call state ${ci.stateText}")
            _callState.value = newState
            // The listener itself runs on the main thread.
            notifyConnectionListener(newState)
        }

        override fun onCallMediaState(prm: OnCallMediaStateParam) {
            val ep = endpoint ?: return
            runCatching {
                val ci = info
                for (i in 0 until ci.media.size) {
                    if (ci.media[i].type == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                        runCatching {
                            val am = getAudioMedia(i)
                            val captureDev = ep.audDevManager().captureDevMedia
                            val playbackDev = ep.audDevManager().playbackDevMedia
                            captureDev.startTransmit(am)
                            am.startTransmit(playbackDev)
                            CrashReporter.log("SIP", "audio bridged (media #$i)")
                        }.onFailure {
                            CrashReporter.log("SIP", "audio bridge media #$i FAILED: ${it.javaClass.simpleName}: ${it.message}")
                        }
                    }
                }
            }.onFailure {
                CrashReporter.log("SIP", "onCallMediaState FAILED: ${it.javaClass.simpleName}: ${it.message}")
            }
        }
    }
}
