package com.zenvilix.honufondailer

/**
 * Orders SMS messages by date, newest first.
 */
class MainActivityBuildSmsCacheSortedByDescending1<T> : Comparator<T?> {
    public override fun compare(t1: T?, t2: T?): Int {
        // Passing t2 before t1 reverses natural order, so later dates sort first.
        return compareValues(
            (t2 as MainActivity.SmsMsg?)!!.date,
            (t1 as MainActivity.SmsMsg?)!!.date
        )
    }
}
