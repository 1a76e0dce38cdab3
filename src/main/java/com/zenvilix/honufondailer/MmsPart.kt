/*
 * Holds one stored MMS part's id, MIME type and optional inline text.
 */
package com.zenvilix.honufondailer

data class MmsPart(
    val partId:      Long,
    val contentType: String,
    val text:        String?,
) {
    fun isImage(): Boolean = contentType.startsWith("image/")
}
