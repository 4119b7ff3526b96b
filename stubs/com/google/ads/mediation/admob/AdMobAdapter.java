// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.ads.mediation.admob;

/** Names the network whose extras a request carries; the stand-in needs nothing more. */
public final class AdMobAdapter {
}
