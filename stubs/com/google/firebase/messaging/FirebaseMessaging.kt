// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push service, which needs
// Google's servers and isn't served here): topic subscriptions are only kept in memory.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /** The topics this install subscribed to. */
    val topics: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    fun subscribeToTopic(topic: String) {
        topics += topic
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
