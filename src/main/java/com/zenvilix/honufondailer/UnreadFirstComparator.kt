/*
 * Orders thread rows by the base comparator, and only where it ties does it put rows with unread
 * messages first.
 */
package com.zenvilix.honufondailer

class UnreadFirstComparator(private val baseComparator: Comparator<MainActivity.ThreadRowData>) : Comparator<MainActivity.ThreadRowData> {
    public override fun compare(t1: MainActivity.ThreadRowData, t2: MainActivity.ThreadRowData): Int {
        val primary: Int = baseComparator.compare(t1, t2)
        if (primary != 0) {
            return primary
        }
        // Threads holding an unread incoming message come first
        val t2Unread: Boolean = t2.hasUnread
        // Arguments are swapped so true sorts first: t1 unread and t2 read gives
        // compareValues(false, true), which is negative.
        return compareValues(
            t2Unread,
            t1.hasUnread
        )
    }
}
