// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();
}
