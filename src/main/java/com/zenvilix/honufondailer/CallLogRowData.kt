package com.zenvilix.honufondailer

/**
 * One entry of the recent-calls list: the call-log snapshot row that ListSync stores and
 * MainActivity's Recents page shows.
 */
data class CallLogRowData(val num: String, val name: String?, val type: Int, val date: Long)
