// Stand-in for the Unity Ads SDK (an ad service, not rebuilt): only what the Crackle MAX adapter
// reads by reflection, the instance and the static "version" field.
package com.unity3d.ads;

public final class UnityAds {
    public static final UnityAds INSTANCE = new UnityAds();
    private static final String version = "1.0.0";
}
