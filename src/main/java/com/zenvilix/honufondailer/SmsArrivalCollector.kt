package com.zenvilix.honufondailer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the SMS badge and, while the SMS page is shown, reloads the
 * messages whenever a positive tick is emitted.
 */
internal class SmsArrivalCollector(private val activity: MainActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Zero and negative ticks change nothing.
        if (value <= 0L) return
        activity.updateSmsBadge()
        // The badge updates on every positive tick, but messages reload only on the SMS page.
        if (activity.currentPage === Page.SMS) {
            activity.loadSmsMessages()
        }
    }
}
