// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Inline adaptive: the given width, as tall as the screen is in the current orientation. */
    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        android.content.res.Configuration config = context.getResources().getConfiguration();
        return new AdSize(width, config.screenHeightDp);
    }

    /** Anchored adaptive: the given width, 50 dp tall, 90 dp from leaderboard width up. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Picks 50 or 90 dp by width alone, while the real SDK also weighs the screen size.
        return new AdSize(width, width >= LEADERBOARD.width ? 90 : 50);
    }
}
