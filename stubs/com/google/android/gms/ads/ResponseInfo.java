// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads;

/** Describes one ad response: the unit and the request it answered. */
public final class ResponseInfo {
    private final String description;

    public ResponseInfo(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
