package com.zenvilix.honufondailer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the SMS badge and, while the SMS page is shown, reloads the
 * messages whenever a positive tick is emitted.
 */
internal class MainActivityOnCreate41<T>(private val activity: MainActivity) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val tick = (value as Number).toLong()
        // Zero and negative ticks change nothing.
        if (tick <= 0L) return
        activity.updateSmsBadge()
        // The badge updates on every positive tick, but messages reload only on the SMS page.
        if (activity.currentPage === Page.SMS) {
            activity.loadSmsMessages()
        }
    }
}
