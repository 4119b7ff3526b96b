// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.function.Consumer;

/** The stand-in's own fill and show rules, shared by its ad classes (no counterpart in the real SDK). */
public final class StandIn {
    /** The SDK's no-fill error code. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private StandIn() {
    }

    /**
     * Answers on the main looper: a non-empty unit id fills, an empty one fails with no fill.
     * The response describes the unit and the request it answered.
     */
    public static void load(String adUnitId, AdManagerAdRequest request, Consumer<ResponseInfo> fill,
                            Consumer<LoadAdError> fail) {
        ResponseInfo info = new ResponseInfo("{adUnitId=" + adUnitId + ", request=" + request + "}");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                fail.accept(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", info));
            } else {
                fill.accept(info);
            }
        });
    }

    /** One impression's value: the request's "ct" targeting is a price in cents per thousand. */
    public static AdValue value(AdManagerAdRequest request) {
        String ct = request.getCustomTargeting().getString("ct");
        return new AdValue(ct == null ? 0 : Long.parseLong(ct) * 10);
    }

    /** A full-screen show: shown, impression, paid value, reward (when given), then dismissed. */
    public static void show(FullScreenContentCallback callback, OnPaidEventListener paid, AdValue value,
                            OnUserEarnedRewardListener reward) {
        // Fires every callback at once without displaying anything, where the real SDK spreads
        // them over a shown ad.
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (paid != null) {
            paid.onPaidEvent(value);
        }
        if (reward != null) {
            reward.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    // A fixed reward of 1 "reward", where the real SDK uses the reward set for the
                    // ad unit.
                    return 1;
                }

                @Override
                public String getType() {
                    return "reward";
                }
            });
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
