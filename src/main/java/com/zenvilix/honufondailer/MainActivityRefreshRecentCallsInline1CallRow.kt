package com.zenvilix.honufondailer

/**
 * One entry of the recent-calls list.
 */
data class MainActivityRefreshRecentCallsInline1CallRow(val num: String, val name: String?, val type: Int, val date: Long)

/** The call-log snapshot row that ListSync stores and MainActivity's Recents page shows. */
typealias CallLogRowData = MainActivityRefreshRecentCallsInline1CallRow
