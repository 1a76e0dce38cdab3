package com.zenvilix.honufondailer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON ONLY: open under the small-gaps issue.
class SipKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object { fun start(context: Context) {} }
}
