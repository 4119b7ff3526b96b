// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

public final class MBConfiguration {
    public static final String SDK_VERSION = "MAL_stand-in";

    /**
     * SDK_VERSION is a fixed marker here, not the real SDK version.
     */
    private MBConfiguration() {
    }
}
