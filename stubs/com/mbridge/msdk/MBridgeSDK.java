// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Init completes on the main looper when the device is online and fails otherwise. The consent
 * status is kept: -1 while unset, else 1 (given) or 0 (refused).
 */
public class MBridgeSDK {
    private volatile int consentStatus = -1;
    private volatile boolean doNotTrack;

    public void setDoNotTrackStatus(Context context, boolean status) {
        doNotTrack = status;
    }

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    public void setConsentStatus(Context context) {
        consentStatus = -1;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        StandIn.post(() -> {
            if (online) {
                listener.onInitSuccess();
            } else {
                listener.onInitFail("network unavailable");
            }
        });
    }
}
