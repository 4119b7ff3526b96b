/*
 * Binds the shared full-screen ad to the plain listener and requests ads with type interstitial;
 * all behavior is inherited.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class CrackleRtbInterstitialAd(adUnitId: String) :
    CrackleRtbFullScreenAd<CrackleRtbInterstitialAdListener>(adUnitId, "interstitial")
