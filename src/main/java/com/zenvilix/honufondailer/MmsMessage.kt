package com.zenvilix.honufondailer

data class MmsMessage(
    val threadId: Long,
    val date:     Long,
    val type:     Int,
    val read:     Boolean,
    val body:     String,
    val parts:    List<MmsPart> = emptyList(),
) {
    /** Plain-text preview, falling back to a media-aware blurb so
     *  picture/video messages don't render as blank. */
    val previewText: String
        get() = when {
            // Checks run in order: body, then image, video and audio. Any other part gives the
            // attachment label, and having no parts gives "[Media message]".
            body.isNotBlank()                  -> body
            parts.any { it.isImage() }         -> "📷 Photo"
            parts.any { it.contentType.startsWith("video/") } -> "🎥 Video"
            parts.any { it.contentType.startsWith("audio/") } -> "🎵 Audio"
            parts.isNotEmpty()                 -> "📎 Attachment"
            else                               -> "[Media message]"
        }
}
