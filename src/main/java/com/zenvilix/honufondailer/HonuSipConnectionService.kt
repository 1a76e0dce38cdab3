package com.zenvilix.honufondailer

import android.content.ComponentName
import android.content.Context
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

// SKELETON ONLY: open under the SIP issue.
class HonuSipConnectionService : ConnectionService() {
    companion object {
        fun phoneAccountHandle(context: Context) =
            PhoneAccountHandle(ComponentName(context, HonuSipConnectionService::class.java), "sip")
    }
}
