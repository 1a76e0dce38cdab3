// Stand-in for PJSIP's pjsua2 media classes (native SIP and media library, not served by any
// registry): media is not done here, so these are a device: plain, no audio devices, and
// transmitting does nothing.
package org.pjsip.pjsua2

enum class pjmedia_type { PJMEDIA_TYPE_NONE, PJMEDIA_TYPE_AUDIO }

open class AudioMedia { fun startTransmit(sink: AudioMedia) {} }

class AudDevManager {
    val devCount: Long get() = 0
    val captureDevMedia: AudioMedia get() = AudioMedia()
    val playbackDevMedia: AudioMedia get() = AudioMedia()
}
