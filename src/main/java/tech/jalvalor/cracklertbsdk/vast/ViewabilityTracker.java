/*
 * Handles a viewability signal for a full-screen video by notifying the shared static listener, if
 * one is set, and then logging a timestamped "viewability" entry on that video.
 */
package tech.jalvalor.cracklertbsdk.vast;

import kotlin.Pair;

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

public final class ViewabilityTracker implements ViewabilityCallback {
    public final ShowFullScreenVideo video;

    public ViewabilityTracker(ShowFullScreenVideo showFullScreenVideo) {
        this.video = showFullScreenVideo;
    }

    @Override
    public final void onViewability() {
        VastAdListener listener = ShowFullScreenVideo.listener;
        if (listener != null) listener.onAdViewabilityGenerated();
        // The entry is added even when no listener is set, and its wall-clock millisecond time is
        // taken after the listener returns.
        video.events.add(new Pair<>(System.currentTimeMillis(), "viewability"));
    }
}
