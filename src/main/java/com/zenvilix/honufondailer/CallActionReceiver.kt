package com.zenvilix.honufondailer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Answer / Decline buttons of HonuCallService's ringing-call notification. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.zenvilix.honufondailer.ACTION_ANSWER" -> HonuCallService.answer()
            "com.zenvilix.honufondailer.ACTION_DECLINE" -> HonuCallService.hangup()
        }
    }
}
