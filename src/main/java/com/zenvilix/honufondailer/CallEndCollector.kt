package com.zenvilix.honufondailer

import android.telecom.Call
import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the dialed number and cancels the auto-clear timer when the call
 * state becomes disconnected.
 */
internal class CallEndCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Other states, or an already empty number, do nothing: the timer is left running and the
        // search is not refreshed.
        if (value == Call.STATE_DISCONNECTED && activity.dialedNumber.isNotEmpty()) {
            activity.dialedNumber.clear()
            activity.numberDisplay?.text = ""
            activity.cancelClearTimer()
            activity.updateKeypadSearch()
        }
    }
}
