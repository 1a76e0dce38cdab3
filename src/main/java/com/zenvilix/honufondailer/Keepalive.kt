package com.zenvilix.honufondailer

// SKELETON ONLY: open under the small-gaps issue.
object Keepalive {
    fun subscribe() {}
}
