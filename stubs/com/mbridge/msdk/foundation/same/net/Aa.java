// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.foundation.same.net;

/** Holds the mediation name that the adapter hands over by reflection. */
public final class Aa {
    private static volatile String mediation;

    private Aa() {
    }

    private static void b(String name) {
        mediation = name;
    }
}
