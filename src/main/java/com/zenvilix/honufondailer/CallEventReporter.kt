package com.zenvilix.honufondailer

import android.content.Context

// SKELETON ONLY: open under the small-gaps issue.
object CallEventReporter {
    fun reportInCall(context: Context, inCall: Boolean) {}
    fun reportRingTimeout(context: Context, number: String) {}
}
