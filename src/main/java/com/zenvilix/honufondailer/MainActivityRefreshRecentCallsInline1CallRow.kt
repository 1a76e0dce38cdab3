package com.zenvilix.honufondailer

/**
 * One entry of the recent-calls list.
 */
data class MainActivityRefreshRecentCallsInline1CallRow(val num: String, val name: String?, val type: Int, val date: Long)
