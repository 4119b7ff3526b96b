// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): only the members the Crackle
// MAX adapter uses. The adapter takes an instance only to hand it to its base class.
package com.applovin.sdk;

public final class AppLovinSdk {
    /**
     * Fixed placeholder, not the real SDK's version.
     */
    public static final String VERSION = "1.0.0";
    public static final int VERSION_CODE = 1000000;
}
