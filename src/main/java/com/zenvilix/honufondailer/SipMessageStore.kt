package com.zenvilix.honufondailer

import android.content.Context

// SKELETON ONLY: open under the SIP issue.
object SipMessageStore {
    fun append(context: Context?, msg: SipEngine.SipTextMessage) {}
    fun postNotification(context: Context, peer: String, body: String) {}
}
