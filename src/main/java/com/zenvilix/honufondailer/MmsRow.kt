package com.zenvilix.honufondailer

/**
 * One row in `content://mms`: its `_id`, thread, date, where it currently
 * sits (`msg_box`) and whether it has been read.
 */
internal data class MmsRow(
    val id: Long,
    val threadId: Long,
    val date: Long,
    val box: Int,
    val read: Boolean,
)
