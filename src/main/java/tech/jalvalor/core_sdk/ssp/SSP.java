package tech.jalvalor.core_sdk.ssp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Keep;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder;
import tech.jalvalor.core_sdk.core.AdFormat;
import tech.jalvalor.core_sdk.core.InAppBidListener;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener;

@Keep
public interface SSP {

    boolean isInitRequired();

    @NotNull
    String getName();

    @NotNull
    String getAdapterVersion();

    @NotNull
    String getSdkVersion();

    /**
     * The capability flags from here on are only queried. The interface itself enforces none of
     * them, so each implementation must keep its flags consistent with the methods it actually
     * handles.
     */
    boolean canSetFloorPrice();

    boolean isCompatibleWithPublisher();

    boolean canPassKeyValueInReporting();

    boolean isFSNSupported();

    boolean isAppOpenSupported();

    boolean isInterstitialSupported();

    boolean isRewardedInterstitialSupported();

    boolean isRewardedSupported();

    /**
     * Banner support is checked per format, unlike the other capability flags, which take no
     * argument.
     */
    boolean isBannerAdSupported(@NotNull AdFormat adFormat);

    boolean isNativeAdSupported();

    boolean isBidSupported();

    boolean isAdAttributionEnabled();

    boolean isCachingSupported();

    /**
     * The bid arrives through the callback rather than a return value, so the result may come
     * asynchronously.
     */
    void getBid(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull AdFormat adFormat,
        double minFloor,
        @NotNull String crackleUid,
        boolean shouldRequestSKAdNetwork,
        @NotNull String placement,
        @NotNull InAppBidListener callback
    );

    /**
     * timeoutMs is an int here, while the load methods take long timeouts. The callback carries no
     * result, so it cannot report success or failure.
     */
    void init(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull String crackleUid,
        int timeoutMs,
        @NotNull String placement,
        @NotNull Function0<Unit> callback
    );

    /**
     * Each load method reports through its listener and receives separate cleanUp and onRevenue
     * callbacks. onRevenue is passed a Double.
     */
    void loadAppOpenAd(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        double minFloor,
        @NotNull Object payload,
        long timeoutMs,
        @NotNull Bundle adUnitInfoBundle,
        int flags,
        @NotNull String placement
    );

    /**
     * ad is typed Object, so each adapter must cast it to its own ad type.
     */
    void showAppOpenAd(
        @NotNull Activity activity,
        @NotNull Object ad,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue
    );

    /**
     * Rewarded and rewarded-interstitial loads also take crackleUid and impressionId, which the
     * app-open load does not.
     */
    void loadRewardedAd(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        double minFloor,
        @NotNull Object payload,
        @NotNull String crackleUid,
        long timeoutMs,
        @NotNull Bundle adUnitInfoBundle,
        int flags,
        @NotNull String impressionId,
        @NotNull String placement
    );

    void loadRewardedInterstitialAd(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        double minFloor,
        @NotNull Object payload,
        @NotNull String crackleUid,
        long timeoutMs,
        @NotNull Bundle adUnitInfoBundle,
        int flags,
        @NotNull String impressionId,
        @NotNull String placement
    );

    void loadInterstitialAd(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        double minFloor,
        @NotNull Object payload,
        long timeoutMs,
        @NotNull Bundle adUnitInfoBundle,
        int flags,
        @NotNull String crackleUid,
        @NotNull String placement
    );

    /**
     * This takes a list of formats, but isBannerAdSupported checks only one format, so callers
     * must test each entry separately.
     */
    void loadBannerAd(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull List<? extends AdFormat> adFormats,
        @NotNull CrackleAdViewAdListener crackleAdViewAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        double minFloor,
        @NotNull Object payload,
        long timeoutMs,
        @NotNull Bundle adUnitInfoBundle,
        int flags,
        boolean forceEnable,
        @NotNull String crackleUid,
        @NotNull String placement
    );

    void loadNativeAd(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull CrackleAdViewAdListener crackleAdViewAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        double minFloor,
        @NotNull Object payload,
        long timeoutMs,
        @NotNull Bundle adUnitInfoBundle,
        int flags,
        @NotNull String crackleUid,
        @NotNull String placement
    );

    @NotNull
    ViewGroup showNativeAd(
        @NotNull Context context,
        @NotNull CrackleNativeAd crackleNativeAd,
        @NotNull CrackleNativeAdViewBinder crackleNativeAdViewBinder
    );

    void registerWebView(@NotNull WebView webView);

    /**
     * view and secondaryView may be null, while viewGroup must not be.
     */
    @NotNull
    ViewGroup showMaxNativeAd(
        @NotNull Context context,
        @NotNull CrackleNativeAd crackleNativeAd,
        @Nullable View view,
        @NotNull ViewGroup viewGroup,
        @Nullable View secondaryView,
        @NotNull List<? extends View> clickableViews
    );

    void destroyNativeAd(@NotNull CrackleNativeAd crackleNativeAd);

    /**
     * adView is untyped, so each adapter must cast it to its own banner type.
     */
    void destroyBannerAd(@NotNull Object adView);

    /**
     * Unlike showAppOpenAd, this show method also receives flags.
     */
    void showInterstitialAd(
        @NotNull Activity activity,
        @NotNull Object ad,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        int flags
    );

    /**
     * This combines the banner-style format list and forceEnable with the impressionId used by the
     * rewarded loads.
     */
    void loadUnifiedAd(
        @NotNull Context context,
        @NotNull String adUnitId,
        @NotNull List<? extends AdFormat> adFormats,
        @NotNull CrackleAdViewAdListener crackleAdViewAdListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        double minFloor,
        @NotNull Object payload,
        long timeoutMs,
        @NotNull Bundle adUnitInfoBundle,
        int flags,
        boolean forceEnable,
        @NotNull String crackleUid,
        @NotNull String impressionId,
        @NotNull String placement
    );

    /**
     * Reward events go to crackleUserRewardListener, kept separate from the lifecycle listener.
     */
    void showRewardedAd(
        @NotNull Activity activity,
        @NotNull Object ad,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull CrackleUserRewardListener crackleUserRewardListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        int flags
    );

    void showRewardedInterstitialAd(
        @NotNull Activity activity,
        @NotNull Object ad,
        @NotNull CrackleAdListener crackleAdListener,
        @NotNull CrackleUserRewardListener crackleUserRewardListener,
        @NotNull Function0<Unit> cleanUp,
        @NotNull Function1<? super Double, Unit> onRevenue,
        int flags
    );

    void setAppVolume(@NotNull Context context, double volume);
}
