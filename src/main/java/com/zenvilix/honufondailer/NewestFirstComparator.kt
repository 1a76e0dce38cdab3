package com.zenvilix.honufondailer

/**
 * Orders SMS messages by date, newest first.
 */
class NewestFirstComparator : Comparator<MainActivity.SmsMsg> {
    public override fun compare(t1: MainActivity.SmsMsg, t2: MainActivity.SmsMsg): Int {
        // Passing t2 before t1 reverses natural order, so later dates sort first.
        return compareValues(
            t2.date,
            t1.date
        )
    }
}
