package com.zenvilix.honufondailer

import android.app.Application
import kotlin.concurrent.thread

class ZenviLixDailerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Install crash reporter first
        CrashReporter.setContext(this)
        CrashReporter.install(this)
        // Start list sync immediately
        ListSync.start(this)
        ListSyncWorker.schedule(this)
        // Register the SIP PhoneAccount and start the SIP engine
        SipAccount.registerPhoneAccount(this)
        SipEngine.setContext(this)
        // Application.onCreate runs on the main thread, so the SIP start and account connect below
        // run on a worker thread, engine first.
        SipKeepAliveService.start(this)
        // Subscribe to keepalive
        Keepalive.subscribe()
        // Connect the SIP account if credentials are already stored
        // Run off main thread
        thread {
            // connectIfConfigured runs only after the engine has started.
            SipEngine.start()
            SipAccount.connectIfConfigured(this)
        }
    }
}
