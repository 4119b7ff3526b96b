// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A plain view of the ad's size. Its first attachment to a window is the impression (with the
 * paid value); a tap is a click.
 */
public final class AdManagerAdView extends FrameLayout {
    private final AdSize adSize;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private final AdValue value;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressed;

    public AdManagerAdView(Context context, AdSize adSize, ResponseInfo responseInfo, AdListener adListener, AdValue value) {
        super(context);
        this.adSize = adSize;
        this.responseInfo = responseInfo;
        this.adListener = adListener;
        this.value = value;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density)));
        // A solid colour stands in for the ad content the real SDK renders.
        setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked();
            }
        });
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (impressed) {
            return;
        }
        impressed = true;
        if (adListener != null) {
            adListener.onAdImpression();
        }
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(value);
        }
    }

    /** A destroyed view reports nothing more. */
    public void destroy() {
        // Only stops further impression and click reports. The real SDK also releases the ad's
        // resources.
        impressed = true;
        setOnClickListener(null);
    }
}
