// Stand-in for the LevelPlay mediation SDK (an ad service, not rebuilt): only what the Crackle MAX
// adapter reads by reflection, the instance and the static getSdkVersion().
package com.unity3d.mediation;

public final class LevelPlay {
    public static final LevelPlay INSTANCE = new LevelPlay();

    public static String getSdkVersion() {
        // A fixed value in this stub; the real LevelPlay returns its own SDK version.
        return "1.0.0";
    }
}
