/*
 * listener lives in the companion, so every instance shares it, while each instance keeps its own
 * events list, a plain mutable list with no locking.
 */
package tech.jalvalor.cracklertbsdk.vast

/**
 * The full-screen VAST video screen: the listener of the video on screen and the video's event
 * timeline of (epoch millis, event) pairs.
 */
class ShowFullScreenVideo {
    @JvmField
    val events = mutableListOf<Pair<Long, String>>()

    companion object {
        @JvmField
        var listener: VastAdListener? = null
    }
}
