package com.zenvilix.honufondailer

import com.google.firebase.messaging.FirebaseMessaging

/** The keepalive push: the backend sends "wake" data messages to this topic. */
object Keepalive {
    private const val TOPIC = "keepalive"

    /** Subscribes this install to the keepalive push topic. */
    fun subscribe() {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
    }
}
