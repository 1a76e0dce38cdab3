/*
 * Holds a contact's display name and photo thumbnail URI, either possibly null.
 */
package com.zenvilix.honufondailer

data class ContactInfo(val name: String?, val photoUri: String?)
