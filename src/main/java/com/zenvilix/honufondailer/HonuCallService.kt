/*
 * Acts as the app's in-call service: Telecom hands it calls, and it mirrors the current call, its
 * state and the audio route into companion StateFlows that the UI observes and acts on through the
 * companion's answer, hangup, DTMF and routing helpers. onCallAdded registers a shared
 * Call.Callback, posts a ringing or ongoing notification and launches InCallActivity. From then on
 * the callback keeps the state, the ring timeout and the notification in step as the call changes
 * state. onCallRemoved posts a missed-call notice if the call never got past ringing, then clears
 * everything, and only the newest call drives the shared state.
 */
package com.zenvilix.honufondailer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HonuCallService : InCallService() {

    companion object {
        const val CHANNEL_ID         = "zenvilix_call"
        const val CHANNEL_ID_RINGING = "zenvilix_ringing"
        /**
         * The ringing and ongoing notifications share this ID, so posting one replaces the other
         * and a single cancel clears whichever is showing.
         */
        const val NOTIFICATION_ID    = 1001

        /** The currently active call, or null when idle. */
        private val _currentCall = MutableStateFlow<Call?>(null)
        val currentCall: StateFlow<Call?> = _currentCall

        /** State of the active call (Call.STATE_*). */
        private val _callState = MutableStateFlow(Call.STATE_NEW)
        /**
         * Starts at STATE_NEW and is set to STATE_DISCONNECTED on removal rather than reset, so
         * observers see how the last call ended.
         */
        val callState: StateFlow<Int> = _callState

        /** Current audio route (speaker / earpiece / Bluetooth / wired headset). */
        private val _audioState = MutableStateFlow<CallAudioState?>(null)
        val audioState: StateFlow<CallAudioState?> = _audioState

        /** Answers the current call. */
        fun answer() { _currentCall.value?.answer(VideoProfile.STATE_AUDIO_ONLY) }

        /** Disconnects or rejects the current call. */
        fun hangup() {
            val call = _currentCall.value ?: return
            // A ringing call is rejected with no reply message, and any other state is
            // disconnected; with no current call the early return above makes this a no-op.
            if (call.state == Call.STATE_RINGING) call.reject(false, null)
            else call.disconnect()
        }

        /** Plays a DTMF tone on the current call. Call [stopDtmf] to stop it. */
        fun sendDtmf(digit: Char) { _currentCall.value?.playDtmfTone(digit) }

        /** Stops any currently playing DTMF tone. */
        fun stopDtmf() { _currentCall.value?.stopDtmfTone() }

        /** Routes audio to [route] (one of CallAudioState.ROUTE_*). */
        fun requestAudioRoute(route: Int) { instance?.setAudioRoute(route) }

        /** Live instance for audio routing — set in onCreate, cleared in onDestroy. */
        private var instance: HonuCallService? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Stored so requestAudioRoute, a companion function with no service reference, can reach
        // setAudioRoute; route requests made while no instance exists are dropped.
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check keeps a newer service instance, created before this one is destroyed,
        // from being cleared.
        if (instance === this) instance = null
    }

    /** Tracks the last non-terminal call state so onCallRemoved knows if it was ringing. */
    private var lastStateBeforeRemoval = Call.STATE_NEW

    /** Auto-reject handler: fires on the main thread when ring duration expires. */
    private val ringTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending auto-reject so cancelRingTimeout can remove exactly that Runnable from the
     * handler.
     */
    private var ringTimeoutRunnable: Runnable? = null

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    override fun onCallAudioStateChanged(state: CallAudioState) {
        super.onCallAudioStateChanged(state)
        // audioState stays null until the first route change arrives.
        _audioState.value = state
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        _currentCall.value = call
        _callState.value = call.state
        // Seeded here so a call removed before any state callback still counts as missed when it
        // arrived ringing.
        lastStateBeforeRemoval = call.state
        // One callCallback object is shared by all calls, so its handler filters by identity
        // against currentCall.
        call.registerCallback(callCallback)
        createNotificationChannel()
        if (call.state == Call.STATE_RINGING) {
            scheduleRingTimeout(call)
            postRingingNotification(call)
        } else {
            postNotification("Call in progress — tap to return")
        }
        // Launch the UI
        val intent = Intent(this, InCallActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // an InCallActivity already on top instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // An older call that a newer one replaced leaves the newer call's state, timeout and notification.
        if (_currentCall.value.let { it != null && it !== call }) { call.unregisterCallback(callCallback); return }

        // Missed call: the call was still ringing when it was removed
        if (_callState.value == Call.STATE_RINGING || lastStateBeforeRemoval == Call.STATE_RINGING) {
            // By removal time the callback has usually already written STATE_DISCONNECTED into
            // callState, which is why lastStateBeforeRemoval is checked too: a call that went
            // RINGING then DISCONNECTED still holds RINGING there. A missing handle gives an empty
            // number, and a blank display name gives null.
            val number = call.details?.handle?.schemeSpecificPart ?: ""
            val name   = call.details?.callerDisplayName?.takeIf { it.isNotBlank() }
            NotificationHelper.postMissedCall(this, number, name)
        }

        call.unregisterCallback(callCallback)
        // Cancelling here covers calls removed without a disconnect callback, so a pending
        // auto-reject cannot outlive the call.
        cancelRingTimeout()
        // currentCall is cleared before callState changes, so observers reacting to
        // STATE_DISCONNECTED find no call to act on.
        _currentCall.value = null
        _callState.value = Call.STATE_DISCONNECTED
        cancelNotification()
        // Fire "call ended" report
        CallEventReporter.reportInCall(this, false)
    }

    // ─── MyZenviLix call event reporting ──────────────────────────────────────

    private fun scheduleRingTimeout(call: Call) {
        // Any earlier timeout is dropped first, so repeated RINGING callbacks restart the
        // countdown instead of stacking rejects.
        cancelRingTimeout()
        val prefs   = getSharedPreferences("zenvilix", MODE_PRIVATE)
        val seconds = prefs.getInt("ring_duration", 0)
        // A missing key also reads as 0, and negative values are treated the same way.
        if (seconds <= 0) return   // 0 = ring indefinitely
        // Keeps digits only, then the last ten: "+1 (555) 123-4567" becomes "15551234567", then
        // "5551234567". A missing handle gives "", which skips the exempt check below.
        val number = call.details?.handle?.schemeSpecificPart
            ?.replace(Regex("[^0-9]"), "")
            ?.takeLast(10) ?: ""
        // DND exempt check: skip auto-reject for exempt contacts
        val exemptNumbers = prefs.getStringSet("dnd_exempt_numbers", emptySet()) ?: emptySet()
        // Stored entries are matched on their last ten characters as stored; a match returns
        // before any timer is posted, so exempt callers ring with no auto-reject.
        if (number.isNotEmpty() && exemptNumbers.any { it.takeLast(10) == number }) return
        // The runnable rechecks the state so it only rejects and reports a call that is still
        // ringing when it fires.
        val runnable = Runnable {
            // Call is still ringing after the timeout — reject and report
            if (call.state == Call.STATE_RINGING) {
                CallEventReporter.reportRingTimeout(this, number)
                call.reject(false, null)
            }
        }
        ringTimeoutRunnable = runnable
        // Example: a stored 30 becomes a 30000 ms delay on the main looper.
        ringTimeoutHandler.postDelayed(runnable, seconds * 1000L)
    }

    private fun cancelRingTimeout() {
        // Does nothing when no timeout is pending.
        ringTimeoutRunnable?.let { ringTimeoutHandler.removeCallbacks(it) }
        ringTimeoutRunnable = null
    }

    // ─── Call state changes ───────────────────────────────────────────────────

    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            // Only the current call drives the shared state; an older one it replaced is ignored.
            if (_currentCall.value.let { it != null && it !== call }) return
            // Disconnect states are not stored, so lastStateBeforeRemoval keeps the state the call
            // had before ending, which onCallRemoved uses to spot missed calls.
            if (state != Call.STATE_DISCONNECTED && state != Call.STATE_DISCONNECTING)
                lastStateBeforeRemoval = state
            // Read before the overwrite below so a move into ACTIVE can be detected; returning
            // from HOLDING also counts, since wasActive is false then.
            val wasActive = _callState.value == Call.STATE_ACTIVE
            _callState.value = state
            // Cancel ring timeout once the call is answered or fully disconnects
            if (state == Call.STATE_RINGING) scheduleRingTimeout(call) else cancelRingTimeout()
            // First call becomes active → report to MyZenviLix
            if (state == Call.STATE_ACTIVE && !wasActive) {
                CallEventReporter.reportInCall(this@HonuCallService, true)
            }
            // States not listed, such as STATE_NEW, leave the current notification in place.
            when (state) {
                Call.STATE_ACTIVE  -> postNotification("Call in progress — tap to return")
                Call.STATE_HOLDING -> postNotification("Call on hold — tap to return")
                Call.STATE_DIALING, Call.STATE_CONNECTING -> postNotification("Calling… tap to return")
                Call.STATE_RINGING -> postRingingNotification(call)
                Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> {
                    // Clearing currentCall here lets the later onCallRemoved for this call pass
                    // its identity guard and run the missed-call and cleanup steps.
                    _currentCall.value = null
                    cancelNotification()
                }
            }
        }
    }

    // ─── Notifications ───────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // LOW importance suits the silent ongoing-call notice, while HIGH allows the heads-up,
        // full-screen ringing alert.
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ongoing = NotificationChannel(
            CHANNEL_ID,
            "Active Call",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows while a call is in progress"
            setShowBadge(false)
        }
        mgr.createNotificationChannel(ongoing)
        val ringing = NotificationChannel(
            CHANNEL_ID_RINGING,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Full-screen alert for an incoming call"
            setShowBadge(false)
        }
        mgr.createNotificationChannel(ringing)
    }

    /**
     * Full-screen incoming call notification.
     * On API 31+ uses [Notification.CallStyle] with inline Answer/Decline action buttons.
     * Falls back to plain text actions on API < 31.
     */
    private fun postRingingNotification(call: Call) {
        // The caller line falls back to the number when the display name is blank, and the number
        // falls back to "Unknown" when the handle is missing.
        val number = call.details?.handle?.schemeSpecificPart ?: "Unknown"
        val callerName = call.details?.callerDisplayName
            ?.takeIf { it.isNotBlank() } ?: number

        val fullScreenIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, InCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Distinct request codes and actions keep the answer and decline PendingIntents from
        // overwriting each other under FLAG_UPDATE_CURRENT.
        val answerPi = PendingIntent.getBroadcast(
            this, 1,
            Intent(this, CallActionReceiver::class.java).setAction("com.zenvilix.honufondailer.ACTION_ANSWER"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val declinePi = PendingIntent.getBroadcast(
            this, 2,
            Intent(this, CallActionReceiver::class.java).setAction("com.zenvilix.honufondailer.ACTION_DECLINE"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+: CallStyle provides native inline Answer/Decline buttons
            val caller = Person.Builder().setName(callerName).build()
            // forIncomingCall takes the decline intent before the answer intent, hence the
            // argument order.
            Notification.Builder(this, CHANNEL_ID_RINGING)
                .setStyle(Notification.CallStyle.forIncomingCall(caller, declinePi, answerPi))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(fullScreenIntent, true)
                .setContentIntent(fullScreenIntent)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build()
        } else {
            // Below API 31: plain notification with explicit action buttons
            @Suppress("DEPRECATION")
            Notification.Builder(this, CHANNEL_ID_RINGING)
                .setContentTitle(callerName)
                .setContentText("Incoming call")
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction(0, "Decline", declinePi)
                .addAction(0, "Answer",  answerPi)
                .setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(fullScreenIntent, true)
                .setContentIntent(fullScreenIntent)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build()
        }

        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same ID as postNotification, so it replaces any ongoing notice for the call.
        mgr.notify(NOTIFICATION_ID, notification)
    }

    private fun postNotification(text: String) {
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, InCallActivity::class.java).apply {
                // REORDER_TO_FRONT brings an existing InCallActivity forward from the back stack
                // instead of starting a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("ZenviLix")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()

        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(NOTIFICATION_ID, notification)
    }

    private fun cancelNotification() {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.cancel(NOTIFICATION_ID)
    }
}
