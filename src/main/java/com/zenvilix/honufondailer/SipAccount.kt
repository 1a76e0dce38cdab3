/*
 * Keeps SIP credentials in their own preferences file and registers a self-managed Telecom phone
 * account for the app's connection service. load fills in any missing values with a default
 * server, port 5060, and an empty username and password; save writes all four fields.
 * connectIfConfigured reads through load and passes the values to SipEngine.register only when the
 * credentials are present. registerPhoneAccount and isAccountEnabled both build their handle
 * through HonuSipConnectionService.phoneAccountHandle, so they refer to the same account.
 */
package com.zenvilix.honufondailer

import android.content.Context
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.util.Log

/**
 * SIP 계정 설정 저장/로드 및 Telecom PhoneAccount 등록.
 */
object SipAccount {
    private const val PREFS = "zenvilix_sip"
    private const val DEFAULT_SERVER = "voip-dialer.example"
    private const val DEFAULT_PORT = 5060

    data class Settings(val server: String, val port: Int, val username: String, val password: String)

    fun registerPhoneAccount(context: Context) {
        val handle = HonuSipConnectionService.phoneAccountHandle(context)
        val extras = Bundle().apply {
            // This extra asks Telecom to record these self-managed calls in the system call log.
            putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true)
        }
        /**
         * A self-managed account means the app shows its own call UI instead of the system dialer.
         */
        val account = PhoneAccount.builder(handle, "VoipDialer SIP")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .setExtras(extras)
            .build()
        val tm = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        // 등록 실패는 로그만 남긴다.
        val result = runCatching { tm.registerPhoneAccount(account) }
        result.onFailure { Log.e("SipAccount", "registerPhoneAccount failed", it) }
    }

    fun isAccountEnabled(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val handle = HonuSipConnectionService.phoneAccountHandle(context)
        // Returns false both when no account is registered for the handle and when the lookup
        // throws.
        return runCatching { tm.getPhoneAccount(handle)?.isEnabled == true }.getOrDefault(false)
    }

    fun load(context: Context): Settings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Settings(
            server = p.getString("sip_server", DEFAULT_SERVER) ?: DEFAULT_SERVER,
            port = p.getInt("sip_port", DEFAULT_PORT),
            username = p.getString("sip_username", "") ?: "",
            password = p.getString("sip_password", "") ?: "",
        )
    }

    fun save(context: Context, s: Settings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("sip_server", s.server)
            .putInt("sip_port", s.port)
            .putString("sip_username", s.username)
            .putString("sip_password", s.password)
            .apply()
    }

    /** 저장된 자격 정보로 등록. 자격 정보 없으면 아무것도 안 함. */
    fun connectIfConfigured(context: Context) {
        val s = load(context)
        // For example, username "alice" with a blank password returns here without contacting
        // SipEngine.
        if (s.username.isBlank() || s.password.isBlank()) return
        SipEngine.register(s.server, s.port, s.username, s.password)
    }
}
