package com.zenvilix.honufondailer

class MainActivityFilterSmsCacheThenByDescending1<T>(private val baseComparator: Comparator<T?>) : Comparator<T?> {
    public override fun compare(t1: T?, t2: T?): Int {
        // The base order decides; the unread check only breaks ties.
        val primary: Int = baseComparator.compare(t1, t2)
        if (primary != 0) {
            return primary
        }
        // Threads holding an unread incoming message come first
        val t2Unread: Boolean = (t2 as MainActivity.ThreadRowData).msgs.any { msgs -> (msgs.type == 1 && !msgs.read) }
        // compareValues ranks false below true, so with t2 unread and t1 not it returns 1 and t1
        // sorts later.
        return compareValues(
            t2Unread,
            (t1 as MainActivity.ThreadRowData).msgs.any { msgs -> (msgs.type == 1 && !msgs.read) }
        )
    }
}
