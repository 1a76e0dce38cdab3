package com.zenvilix.honufondailer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the dialed number and cancels the auto-clear timer when event
 * code 7 is emitted.
 */
internal class MainActivityOnCreate31<T>(private val activity: MainActivity) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Other codes, or an already empty number, do nothing: the timer is left running and the
        // search is not refreshed.
        if ((value as Number).toInt() == 7 && activity.dialedNumber.isNotEmpty()) {
            activity.dialedNumber.clear()
            if (activity.numberDisplay != null) {
                activity.numberDisplay?.text = ""
            }
            activity.cancelClearTimer()
            activity.updateKeypadSearch()
        }
    }
}
