/*
 * Forwards viewability events to the MREC video's listener and does nothing when no listener is
 * set.
 */
package tech.jalvalor.cracklertbsdk.ads;

import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener;
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityListener;

public final class RtbMrecViewabilityCallback implements ViewabilityListener {
    public final CrackleRtbMrecVideo video;

    public RtbMrecViewabilityCallback(CrackleRtbMrecVideo video) {
        this.video = video;
    }

    @Override
    public final void onViewabilityGenerated() {
        // Read on each event, so a listener set or cleared later takes effect.
        CrackleRtbMrecListener listener = video.listener;
        if (listener != null) {
            listener.onAdViewabilityGenerated();
        }
    }
}
