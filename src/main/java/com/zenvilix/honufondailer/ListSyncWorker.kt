package com.zenvilix.honufondailer

import android.content.Context

// SKELETON ONLY: open under the small-gaps issue.
object ListSyncWorker {
    fun schedule(context: Context) {}
}
