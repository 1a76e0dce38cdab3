package com.zenvilix.honufondailer

import android.content.Context

// SKELETON ONLY: open under the small-gaps issue.
object BadgeCounts {
    fun missedCallCount(context: Context): Int = 0
    fun unreadMessageCount(context: Context): Int = 0
    fun refreshAll(context: Context) {}
}
