package com.zenvilix.honufondailer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// SKELETON ONLY: open under the small-gaps issue.
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
