/*
 * Global flags shared by every request; setMuteVideo only sets isVideoMuted, and the others are
 * assigned directly.
 */
package tech.jalvalor.core_sdk

/**
 * Privacy and mute flags that the adapters read before each request. Null means unset.
 */
object CrackleSettings {
    var doNotTrackStatus: Boolean? = null
    var gdprConsent: Boolean? = null
    var gdprConsentString: String? = null
    var isVideoMuted: Boolean? = null

    fun setMuteVideo(mute: Boolean) {
        isVideoMuted = mute
    }
}
