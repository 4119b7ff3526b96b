// Stand-in for the Vungle SDK (an ad service, not rebuilt): only the static getSdkVersion() that
// the Crackle MAX adapter calls by reflection.
package com.vungle.ads;

public final class VungleAds {
    public static String getSdkVersion() {
        // A fixed value in this stub; the real VungleAds returns its own SDK version.
        return "1.0.0";
    }
}
