package com.zenvilix.honufondailer

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Telecom ConnectionService of the self-managed SIP PhoneAccount. Each connection hands its
 * user actions to [SipEngine] and follows the engine's call state through
 * [SipEngine.setConnectionListener]; the in-call screen (HonuCallService) shows it like any call.
 */
class HonuSipConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(handle: PhoneAccountHandle?, request: ConnectionRequest): Connection {
        @Suppress("DEPRECATION")
        val address = request.extras?.getParcelable<Uri>(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS)
        return SipConnection(this, address).apply { setRinging() }
    }

    override fun onCreateOutgoingConnection(handle: PhoneAccountHandle?, request: ConnectionRequest): Connection {
        val number = request.address?.schemeSpecificPart ?: ""
        val s = SipAccount.load(this)
        val connection = SipConnection(this, request.address).apply { setDialing() }
        SipEngine.makeCall("sip:$number@${SipEngine.serverWithPort(s.server, s.port)}")
        return connection
    }

    private class SipConnection(val ctx: Context, address: Uri?) : Connection() {
        init {
            connectionProperties = PROPERTY_SELF_MANAGED
            audioModeIsVoip = true
            setAddress(address, TelecomManager.PRESENTATION_ALLOWED)
            SipEngine.setConnectionListener { state ->
                if (this.state == STATE_DISCONNECTED) return@setConnectionListener
                when (state) {
                    SipEngine.CallState.Active -> setActive()
                    is SipEngine.CallState.Disconnected -> end(DisconnectCause.REMOTE)
                    else -> {}
                }
            }
        }

        override fun onShowIncomingCallUi() {
            SipAlerts.startRinging(ctx, address?.schemeSpecificPart ?: "")
        }

        override fun onAnswer() {
            SipEngine.answer()
            setActive()
        }

        override fun onReject() = hangUp()
        override fun onDisconnect() = hangUp()
        override fun onPlayDtmfTone(c: Char) = SipEngine.sendDtmf(c)

        private fun hangUp() {
            SipEngine.hangup()
            end(DisconnectCause.LOCAL)
        }

        private fun end(cause: Int) {
            SipAlerts.stopRinging(ctx, "connection ended")
            setDisconnected(DisconnectCause(cause))
            destroy()
        }
    }

    companion object {
        fun phoneAccountHandle(context: Context) =
            PhoneAccountHandle(ComponentName(context, HonuSipConnectionService::class.java), "sip")
    }
}
