package com.zenvilix.honufondailer

/**
 * The swipeable pages, in order, each with an icon and a label.
 */
enum class Page(val icon: String, val label: String) {
    /**
     * Declaration order is the swipe order. The pager also uses each ordinal as the stable id and
     * view type, so reordering changes both.
     */
    SMS("💬", "Messages"),
    KEYPAD("⌨", "Keypad"),
    RECENTS("🕐", "Recents"),
    CONTACTS("👤", "Contact"),
    SETTINGS("⚙", "Settings");

    companion object {
        /**
         * Pages in swipe order. The Messages page appears only when [smsEnabled]
         * is true; otherwise it's dropped entirely.
         */
        fun visible(smsEnabled: Boolean): List<Page> =
            if (smsEnabled) entries else entries.filter { it != SMS }
    }
}
