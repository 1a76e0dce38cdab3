// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service, which needs
// Google's servers and isn't served here): a data message's key/value pairs.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
