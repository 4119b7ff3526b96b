/*
 * Connects the AppLovin MAX mediation SDK to the Crackle ad SDK for banner-sized views,
 * interstitial, rewarded, app-open and native ads. Each load method first sets the adapter type
 * and copies privacy flags and per-network mediation data into the shared DeviceInfo and
 * CrackleSettings singletons. It then builds the matching Crackle ad object, forwards its listener
 * events to the MAX listener, applies the "fp" and "country" custom parameters and starts the
 * load. The show methods read the ad object that the matching load stored in a field, and
 * onDestroy releases every stored object. Almost every entry point catches all Throwables and logs
 * the stack trace instead of letting them reach the host app.
 */
package tech.jalvalor.mediation.max;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.impl.mediation.MaxRewardImpl;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxAppOpenAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.ads.UnityAds;
import com.unity3d.mediation.LevelPlay;
import com.vungle.ads.VungleAds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tech.jalvalor.core_sdk.AdSize;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.ads.CrackleAdLoader;
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd;
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd;
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleMaxNativeAdView;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd;
import tech.jalvalor.core_sdk.core.MediationData;
import tech.jalvalor.core_sdk.core.MediationSource;
import tech.jalvalor.core_sdk.core.DeviceInfo;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;

/**
 * AppLovin MAX mediation adapter for Crackle ads.
 */

@Keep
public class CrackleMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxAppOpenAdapter, MaxNativeAdAdapter {

    /**
     * Network name passed to MAX with the success status when Crackle initialization completes.
     */
    private static final String DOMAIN_NAME = "crackle";
    /**
     * Holds the banner-style view from the latest loadAdViewAd call; a later load replaces the
     * reference, and onDestroy destroys it and sets it to null.
     */
    private CrackleMediationAdView crackleAdView;
    /**
     * Set by loadInterstitialAd and read by showInterstitialAd, so a load must come before a show.
     */
    private CrackleInterstitialAd crackleInterstitialAd;
    /**
     * Set by loadRewardedAd and read by showRewardedAd; the rewarded listener registered at load
     * time forwards the grant to MAX.
     */
    private CrackleRewardedAd crackleRewardedAd;
    /**
     * Native loader from the latest loadNativeAd call, kept so onDestroy can destroy it.
     */
    private CrackleAdLoader crackleAdLoader;
    /**
     * Set by loadAppOpenAd and read by showAppOpenAd.
     */
    private CrackleAppOpenAd crackleAppOpenAd;

    /**
     * Default Constructor.
     */
    public CrackleMediationAdapter(final AppLovinSdk appLovinSdk) {
        // The base class keeps the SDK instance; the adapter adds no state of its own at
        // construction.
        super(appLovinSdk);
    }

    /**
     * Turns a loaded Crackle native ad into a MaxNativeAd. Image assets use a ready drawable when
     * there is one and fall back to the URI otherwise. If any step of filling the builder throws,
     * an empty builder is used instead, so MAX still gets an ad object, only without assets.
     */
    private MaxNativeAd convertToMaxAd(Context contxt, CrackleNativeAd ad) {
        // A local class, so the override below can capture contxt and ad from the enclosing
        // method.
        class MaxCustomNativeAd extends MaxNativeAd {
            public MaxCustomNativeAd(final Builder builder) {
                super(builder);
            }

            @Override
            public boolean prepareForInteraction(List<View> list, ViewGroup viewGroup) {
                // The base-class preparation runs first, before any Crackle view is built around
                // the rendered views.
                super.prepareForInteraction(list, viewGroup);
                try {
                    // For the name "1", nothing is wired beyond the base-class preparation.
                    if (ad.getName().equals("1")) {
                        return true;
                    }
                    // For the name "3" or "14" inside a MaxNativeAdView, the template's main view
                    // is detached and handed to a new CrackleMaxNativeAdView, which is added back
                    // to the template. The clickable set is always the five standard asset views,
                    // not the list MAX passed in; a getter that returns null puts null into that
                    // list.
                    if (ad.getName().equals("3") || ad.getName().equals("14")) {
                        if (viewGroup instanceof MaxNativeAdView) {
                            MaxNativeAdView max = (MaxNativeAdView) viewGroup;
                            View mainView = max.getMainView();
                            max.removeView(mainView);
                            ArrayList<View> clickableViews = new ArrayList<>();
                            clickableViews.add(max.getIconImageView());
                            clickableViews.add(max.getTitleTextView());
                            clickableViews.add(max.getAdvertiserTextView());
                            clickableViews.add(max.getBodyTextView());
                            clickableViews.add(max.getCallToActionButton());
                            max.addView(new CrackleMaxNativeAdView(contxt, ad, mainView, viewGroup, getMediaView(), clickableViews));
                        } else {
                            // Without a MaxNativeAdView there is no main view to take over, so the
                            // view is built with null and the caller's list. The object is not
                            // attached anywhere, so any effect must come from its constructor.
                            new CrackleMaxNativeAdView(contxt, ad, null, viewGroup, getMediaView(), list);
                        }
                    } else {
                        // This adds the media view to the caller's list in place, so MAX's own
                        // list is changed before it is passed on.
                        list.add(getMediaView());
                        new CrackleMaxNativeAdView(contxt, ad, null, viewGroup, getMediaView(), list);
                    }
                } catch (Throwable t) {
                    // A failure while wiring is only logged; the method still reports true below.
                    DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
                }
                // True is returned on every path, including after a logged failure.
                return true;
            }
        }

        MaxNativeAd.Builder builder = new MaxNativeAd.Builder();
        try {
            MaxNativeAd.MaxNativeAdImage iconDrawable;
            if (ad.getIconDrawable() != null) {
                iconDrawable = new MaxNativeAd.MaxNativeAdImage(ad.getIconDrawable());
            } else {
                // For the name "5", the icon is fetched through the base class's
                // createDrawableFuture and the calling thread blocks for up to 2 seconds. On a
                // timeout, an error or a null result, iconDrawable stays null and the ad has no
                // icon. String.valueOf turns a null URI into the text "null".
                if (ad.getName().equals("5")) {
                    iconDrawable = null;
                    try {
                        Drawable result = createDrawableFuture(String.valueOf(ad.getIconUri()), contxt.getResources()).get(2, TimeUnit.SECONDS);
                        if (result != null) {
                            iconDrawable = new MaxNativeAd.MaxNativeAdImage(result);
                        }
                    } catch (Throwable e) {
                        DeviceInfo.INSTANCE.logError(Arrays.toString(e.getStackTrace()), "adapter=s1&av=1.2.0.1");
                    }
                } else {
                    // Other names pass the URI itself, and MAX loads it later.
                    iconDrawable = new MaxNativeAd.MaxNativeAdImage(ad.getIconUri());
                }
            }
            MaxNativeAd.MaxNativeAdImage mainImage;
            // Main image follows the same rule as the icon: a drawable first, otherwise the URI.
            if (ad.getMainImageDrawable() != null) {
                mainImage = new MaxNativeAd.MaxNativeAdImage(ad.getMainImageDrawable());
            } else {
                mainImage = new MaxNativeAd.MaxNativeAdImage(ad.getMainImageUri());
            }

            // If the advertiser is null, the store name is shown in the advertiser slot.
            builder.setAdFormat(MaxAdFormat.NATIVE)
                    .setTitle(ad.getHeadline())
                    .setAdvertiser(ad.getAdvertiser() != null ? ad.getAdvertiser() : ad.getStore())
                    .setBody(ad.getBody())
                    .setCallToAction(ad.getCallToAction())
                    .setIcon(iconDrawable)
                    .setMediaView(ad.getMedia())
                    .setOptionsView(ad.getOptionsView())
                    .setMainImage(mainImage)
                    .setStarRating(ad.getStarRating());
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
            // A fresh builder throws away any fields that were set before the failure, so MAX
            // never gets a half-filled ad.
            builder = new MaxNativeAd.Builder();
        }

        // The custom subclass is returned in every case, so prepareForInteraction runs even for an
        // ad that has no assets.
        return new MaxCustomNativeAd(builder);
    }

    /**
     * Reads MAX custom parameters. A missing "country" becomes "" and a missing "fp" becomes "0",
     * which each load turns into 0.0.
     */
    private ServerParams getServerParams(@NonNull final Bundle mediationExtras) {
        return new ServerParams(mediationExtras.getString("country", ""), mediationExtras.getString("fp", "0"));
    }

    // Packs the dotted version parts into one number, two digits per part.
    private long getVersionCode(final String version) {
        try {
            long versionCode = 0L;
            for (final String part : version.replaceAll("[^0-9.]", "").split("\\.")) {
                // The running value is shifted before the part is added, so an empty part from
                // ".." still takes a two-digit slot with the value 0.
                versionCode *= 100L;
                // A part longer than two digits is cut to its first two digits, but only once the
                // shifted value is non-zero. "1.234" gives 100 + 23 = 123, while a leading "123",
                // or "0.123", adds 123 whole.
                if (versionCode != 0L && part.length() > 2) {
                    versionCode += Integer.parseInt(part.substring(0, 2));
                } else if (!part.isEmpty()) {
                    versionCode += Integer.parseInt(part);
                }
            }
            return versionCode;
        } catch (Throwable t) {
            // A null version or a part too big for Integer.parseInt gives 0 rather than an
            // exception.
            return 0L;
        }
    }

    /**
     * Registers the "MAX~~~" prefix plus the AppLovin SDK version string under key "6_ra". Like
     * the other set*MediationData methods, it swallows every error, so a network SDK missing at
     * runtime skips only its own entry.
     */
    private void setDtMediationData() {
        try {
            DeviceInfo.INSTANCE.setMediationData("6_ra", new MediationData(MediationSource.Max, "MAX~~~" + AppLovinSdk.VERSION));
        } catch (Throwable ignore) {
        }
    }

    /**
     * One tag from the base class's mediationTag() is stored under three keys.
     */
    private void setGmaMediationData() {
        try {
            DeviceInfo.INSTANCE.setMediationData("3_ra", new MediationData(MediationSource.Max, mediationTag()));
            DeviceInfo.INSTANCE.setMediationData("14_ra", new MediationData(MediationSource.Max, mediationTag()));
            DeviceInfo.INSTANCE.setMediationData("16_ra", new MediationData(MediationSource.Max, mediationTag()));
        } catch (Throwable ignore) {
        }
    }

    private void setIsMediationData() {
        try {
            final String isSdkVersion = (String) LevelPlay.INSTANCE.getClass().getMethod("getSdkVersion").invoke(null);
            if (isSdkVersion != null) {
                final String isMediationData = "MAX" + getVersionCode(isSdkVersion + ".0") + "SDK" + AppLovinSdk.VERSION_CODE;
                DeviceInfo.INSTANCE.setMediationData("2_ra", new MediationData(MediationSource.Max, isMediationData));
                DeviceInfo.INSTANCE.setMediationData("9_ra", new MediationData(MediationSource.Max, isMediationData));
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * A fixed literal value is stored under two keys; nothing in it comes from runtime state.
     */
    private void setMintegralMediationData() {
        try {
            DeviceInfo.INSTANCE.setMediationData("5_ra", new MediationData(MediationSource.Max, "Y+H6DFttYrPQYcI9+F2F+F5/Hv=="));
            DeviceInfo.INSTANCE.setMediationData("12_ra", new MediationData(MediationSource.Max, "Y+H6DFttYrPQYcI9+F2F+F5/Hv=="));
        } catch (Throwable ignore) {
        }
    }

    /**
     * Reads the private static field "version" through reflection; setAccessible is needed because
     * the field is not public, and get(null) works only because it is static. The stored tag is
     * "MAX~~~<AppLovin version>~~~<Unity version>.0".
     */
    private void setUnityMediationData() {
        try {
            final Field versionField = UnityAds.INSTANCE.getClass().getDeclaredField("version");
            versionField.setAccessible(true);
            final String unityVersion = (String) versionField.get(null);
            DeviceInfo.INSTANCE.setMediationData("4_ra", new MediationData(MediationSource.Max, "MAX~~~" + AppLovinSdk.VERSION + "~~~" + unityVersion + ".0"));
        } catch (Throwable ignore) {
        }
    }

    /**
     * Only a non-empty String result is stored, with ".0" appended; a non-String or empty value
     * leaves key "11_ra" unchanged.
     */
    private void setVungleMediationData() {
        try {
            final Object version = VungleAds.class.getMethod("getSdkVersion").invoke(null);
            if (version instanceof String) {
                final String vungleVersion = (String) version;
                if (!vungleVersion.isEmpty()) {
                    DeviceInfo.INSTANCE.setMediationData("11_ra", new MediationData(MediationSource.Max, vungleVersion + ".0"));
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Runs at the start of initialize and of every load, so mediation data and privacy settings
     * are refreshed on each request. A privacy value is copied only when MAX supplies it, so a
     * value from an earlier request stays in CrackleSettings otherwise. Each block has its own
     * try, so one failure does not skip the others.
     */
    private void updateUserAndMediationInfo(final MaxAdapterParameters parameters) {

        setIsMediationData();
        setMintegralMediationData();
        setDtMediationData();
        setUnityMediationData();
        setGmaMediationData();
        setVungleMediationData();

        try {
            // MAX's do-not-sell flag is stored as Crackle's do-not-track status.
            final Boolean doNotSell = parameters.isDoNotSell();
            if (doNotSell != null) {
                CrackleSettings.INSTANCE.setDoNotTrackStatus(doNotSell);
            }
        } catch (Throwable ignore) {
        }

        try {
            final Boolean hasUserConsent = parameters.hasUserConsent();
            if (hasUserConsent != null) {
                CrackleSettings.INSTANCE.setGdprConsent(hasUserConsent);
            }
        } catch (Throwable ignore) {
        }

        try {
            final String consent = parameters.getConsentString();
            if (consent != null) {
                CrackleSettings.INSTANCE.setGdprConsentString(consent);
            }
        } catch (Throwable ignore) {
        }

        try {
            // If MAX returns no server-parameter bundle, the exception is caught and the mute
            // setting stays as it was.
            final Bundle bundle = parameters.getServerParameters();
            // The mute setting changes only when "is_muted" is present, so a missing key is not
            // read as false.
            if (bundle.containsKey("is_muted")) {
                CrackleSettings.INSTANCE.setMuteVideo(bundle.getBoolean("is_muted"));
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters,
                           Activity activity,
                           OnCompletionListener onCompletionListener) {
        try {
            // Every entry point sets the adapter type to "1" before doing anything else.
            DeviceInfo.INSTANCE.setAdapterType("1");
            updateUserAndMediationInfo(maxAdapterInitializationParameters);

            // Completion is reported only from Crackle's init callback, and always as success. If
            // anything before it throws, the catch only logs and onCompletion is not called.
            CrackleSdk.INSTANCE.initialize(activity.getApplicationContext(), () -> onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, DOMAIN_NAME));
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                             MaxAdFormat maxAdFormat,
                             Activity activity,
                             MaxAdViewAdapterListener maxAdViewAdapterListener) {
        try {
            DeviceInfo.INSTANCE.setAdapterType("1");
            updateUserAndMediationInfo(maxAdapterResponseParameters);

            // The view is created and stored before the format check, so an unsupported format
            // still replaces crackleAdView.
            crackleAdView = new CrackleMediationAdView(activity);
            // Maps MAX formats to Crackle sizes: BANNER to BANNER, MREC to RECTANGLE, LEADER to
            // LEADERBOARD. Any other format fails with INVALID_CONFIGURATION before a listener is
            // attached or a load starts.
            if (maxAdFormat == MaxAdFormat.BANNER) {
                crackleAdView.setAdSizes(AdSize.BANNER.INSTANCE);
            } else if (maxAdFormat == MaxAdFormat.MREC) {
                crackleAdView.setAdSizes(AdSize.RECTANGLE.INSTANCE);
            } else if (maxAdFormat == MaxAdFormat.LEADER) {
                crackleAdView.setAdSizes(AdSize.LEADERBOARD.INSTANCE);
            } else {
                maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                return;
            }

            crackleAdView.setListener(new CrackleAdViewAdListener() {
                @Override
                public void onAdLoaded(double value) {
                    // The value passed in is ignored; MAX gets the view that Crackle rendered.
                    maxAdViewAdapterListener.onAdViewAdLoaded(crackleAdView.getView());
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdsError adsError) {
                    // Every Crackle load error is reported to MAX as NO_FILL, whatever its cause.
                    maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdClicked() {
                    maxAdViewAdapterListener.onAdViewAdClicked();
                }
            });

            ServerParams serverParams = getServerParams(maxAdapterResponseParameters.getCustomParameters());
            try {
                // "fp" is read as an integer in hundredths: "250" gives 2.5 and the default "0"
                // gives 0.0. A non-integer such as "2.5" throws, so 0.0 is applied and the error
                // is logged.
                crackleAdView.sfp(Integer.parseInt(serverParams.getFp()) / 100.0);
            } catch (Throwable t) {
                crackleAdView.sfp(0.0);
                DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
            }
            // Country is set from the custom parameters before the load, using the activity's base
            // context.
            DeviceInfo.INSTANCE.setCountry(activity.getBaseContext(), serverParams.getCountry());

            crackleAdView.setAdUnit(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
            // The load starts last, after size, listener, "fp", country and ad unit are all set.
            crackleAdView.loadAd();
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void loadAppOpenAd(@NonNull MaxAdapterResponseParameters maxAdapterResponseParameters,
                              @Nullable Activity activity,
                              @NonNull MaxAppOpenAdapterListener maxAppOpenAdapterListener) {
        try {
            // A null activity fails before any state changes, so the earlier crackleAppOpenAd and
            // the shared settings are left as they were.
            if (activity == null) {
                maxAppOpenAdapterListener.onAppOpenAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY);
                return;
            }

            DeviceInfo.INSTANCE.setAdapterType("1");
            updateUserAndMediationInfo(maxAdapterResponseParameters);

            Context context = activity.getBaseContext();
            crackleAppOpenAd = new CrackleAppOpenAd(context, maxAdapterResponseParameters.getThirdPartyAdPlacementId());
            crackleAppOpenAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdDisplayed() {
                    maxAppOpenAdapterListener.onAppOpenAdDisplayed();
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdsError adsError) {
                    // As with the other formats, every load error becomes NO_FILL and every show
                    // error becomes AD_DISPLAY_FAILED.
                    maxAppOpenAdapterListener.onAppOpenAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdFailedToShow(@NonNull AdsError adsError) {
                    maxAppOpenAdapterListener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                }

                @Override
                public void onAdClicked() {
                    maxAppOpenAdapterListener.onAppOpenAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    maxAppOpenAdapterListener.onAppOpenAdHidden();
                }

                @Override
                public void onAdLoaded(double value) {
                    // The value is ignored; only the fact that the ad loaded is forwarded.
                    maxAppOpenAdapterListener.onAppOpenAdLoaded();
                }
            });

            final ServerParams serverParams = getServerParams(maxAdapterResponseParameters.getCustomParameters());
            try {
                // Same "fp" rule as the banner path: an integer in hundredths, with 0.0 when
                // parsing fails.
                crackleAppOpenAd.sfp(Integer.parseInt(serverParams.getFp()) / 100.0);
            } catch (Throwable t) {
                crackleAppOpenAd.sfp(0.0);
                DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
            }

            DeviceInfo.INSTANCE.setCountry(context, serverParams.getCountry());
            crackleAppOpenAd.loadAd();
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   Activity activity,
                                   MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        try {
            DeviceInfo.INSTANCE.setAdapterType("1");
            updateUserAndMediationInfo(maxAdapterResponseParameters);

            // Activity must be non-null; getBaseContext is called on it with no check, unlike the
            // app-open path.
            Context context = activity.getBaseContext();
            crackleInterstitialAd = new CrackleInterstitialAd(context, maxAdapterResponseParameters.getThirdPartyAdPlacementId());
            crackleInterstitialAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdDisplayed() {
                    maxInterstitialAdapterListener.onInterstitialAdDisplayed();
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdsError adsError) {
                    maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdFailedToShow(@NonNull AdsError adsError) {
                    maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                }

                @Override
                public void onAdClicked() {
                    maxInterstitialAdapterListener.onInterstitialAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    maxInterstitialAdapterListener.onInterstitialAdHidden();
                }

                @Override
                public void onAdLoaded(double value) {
                    maxInterstitialAdapterListener.onInterstitialAdLoaded();
                }
            });

            // Custom parameters are applied after the listener is set and before loadAd.
            final ServerParams serverParams = getServerParams(maxAdapterResponseParameters.getCustomParameters());
            try {
                crackleInterstitialAd.sfp(Integer.parseInt(serverParams.getFp()) / 100.0);
            } catch (Throwable t) {
                crackleInterstitialAd.sfp(0.0);
                DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
            }

            DeviceInfo.INSTANCE.setCountry(context, serverParams.getCountry());
            crackleInterstitialAd.loadAd();
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void loadNativeAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                             Activity activity,
                             MaxNativeAdAdapterListener maxNativeAdAdapterListener) {
        try {
            DeviceInfo.INSTANCE.setAdapterType("1");
            updateUserAndMediationInfo(maxAdapterResponseParameters);

            Context context = activity.getBaseContext();
            crackleAdLoader = new CrackleAdLoader.Builder(context, maxAdapterResponseParameters.getThirdPartyAdPlacementId())
                    .forNativeAd(ad -> {
                        // The converted ad goes to MAX with no extra-info bundle. The callback
                        // type needs a return value, so null is returned.
                        maxNativeAdAdapterListener.onNativeAdLoaded(convertToMaxAd(context, ad), null);
                        return null;
                    })
                    .withCrackleListener(new CrackleAdViewAdListener() {
                        @Override
                        public void onAdLoaded(double value) {
                            // Loaded ads are delivered through forNativeAd.
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull AdsError adsError) {
                            // Load errors are reported as NO_FILL, as in the other formats.
                            maxNativeAdAdapterListener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL);
                        }

                        @Override
                        public void onAdClicked() {
                            maxNativeAdAdapterListener.onNativeAdClicked();
                        }
                    })
                    .build();

            final ServerParams serverParams = getServerParams(maxAdapterResponseParameters.getCustomParameters());
            try {
                // Same "fp" rule applied to the native loader.
                crackleAdLoader.sfp(Integer.parseInt(serverParams.getFp()) / 100.0);
            } catch (Throwable t) {
                crackleAdLoader.sfp(0.0);
                DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
            }

            DeviceInfo.INSTANCE.setCountry(context, serverParams.getCountry());
            crackleAdLoader.loadAd();
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                               Activity activity,
                               MaxRewardedAdapterListener maxRewardedAdapterListener) {
        try {
            DeviceInfo.INSTANCE.setAdapterType("1");
            updateUserAndMediationInfo(maxAdapterResponseParameters);

            Context context = activity.getBaseContext();
            // The context comes from the activity's base context, as in the other full-screen
            // loads.
            crackleRewardedAd = new CrackleRewardedAd(context, maxAdapterResponseParameters.getThirdPartyAdPlacementId());
            crackleRewardedAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdDisplayed() {
                    maxRewardedAdapterListener.onRewardedAdDisplayed();
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdsError adsError) {
                    maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdFailedToShow(@NonNull AdsError adsError) {
                    maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                }

                @Override
                public void onAdClicked() {
                    maxRewardedAdapterListener.onRewardedAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    maxRewardedAdapterListener.onRewardedAdHidden();
                }

                @Override
                public void onAdLoaded(double value) {
                    maxRewardedAdapterListener.onRewardedAdLoaded();
                }
            });

            // The reward's amount and type are forwarded unchanged as a MAX reward when Crackle
            // grants it.
            crackleRewardedAd.setRewardedListener(crackleReward -> maxRewardedAdapterListener.onUserRewarded(MaxRewardImpl.create(crackleReward.getAmount(), crackleReward.getType())));

            final ServerParams serverParams = getServerParams(maxAdapterResponseParameters.getCustomParameters());
            try {
                // Same "fp" rule applied to the rewarded ad.
                crackleRewardedAd.sfp(Integer.parseInt(serverParams.getFp()) / 100.0);
            } catch (Throwable t) {
                crackleRewardedAd.sfp(0.0);
                DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
            }

            DeviceInfo.INSTANCE.setCountry(context, serverParams.getCountry());
            crackleRewardedAd.loadAd();
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void onDestroy() {
        // Each stored object is released and its field set to null, so calling this again does
        // nothing. Views and the loader use destroy, while full-screen ads use releaseInstance.
        // One try covers everything, so a throw in one release skips the ones after it.
        try {
            if (crackleAdView != null) {
                crackleAdView.destroy();
                crackleAdView = null;
            }

            if (crackleInterstitialAd != null) {
                crackleInterstitialAd.releaseInstance();
                crackleInterstitialAd = null;
            }

            if (crackleRewardedAd != null) {
                crackleRewardedAd.releaseInstance();
                crackleRewardedAd = null;
            }

            if (crackleAppOpenAd != null) {
                crackleAppOpenAd.releaseInstance();
                crackleAppOpenAd = null;
            }

            if (crackleAdLoader != null) {
                crackleAdLoader.destroy();
                crackleAdLoader = null;
            }
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void showAppOpenAd(@NonNull MaxAdapterResponseParameters maxAdapterResponseParameters,
                              @Nullable Activity activity,
                              @NonNull MaxAppOpenAdapterListener maxAppOpenAdapterListener) {
        try {
            // A null activity is reported as MISSING_ACTIVITY before the stored ad is touched.
            if (activity == null) {
                maxAppOpenAdapterListener.onAppOpenAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY);
                return;
            }

            // A prior loadAppOpenAd must have set crackleAppOpenAd. If the ad is not ready, the
            // failure is reported at once; otherwise the outcome comes later through onAdDisplayed
            // or onAdFailedToShow.
            if (crackleAppOpenAd.isReady()) {
                crackleAppOpenAd.showAd(activity);
            } else {
                maxAppOpenAdapterListener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   Activity activity,
                                   MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        try {
            // A prior loadInterstitialAd must have set crackleInterstitialAd; the ready check
            // decides between showing and reporting AD_DISPLAY_FAILED at once.
            if (crackleInterstitialAd.isReady()) {
                crackleInterstitialAd.showAd(activity);
            } else {
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                               Activity activity,
                               MaxRewardedAdapterListener maxRewardedAdapterListener) {
        try {
            // A prior loadRewardedAd must have set crackleRewardedAd; the reward itself arrives
            // later through the listener set at load time.
            if (crackleRewardedAd.isReady()) {
                crackleRewardedAd.showAd(activity);
            } else {
                maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable t) {
            DeviceInfo.INSTANCE.logError(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.0.1");
        }
    }

    @Override
    public String getAdapterVersion() {
        return "1.2.0.1";
    }

    @Override
    public String getSdkVersion() {
        // Returned as a fixed string; it is not read from the Crackle SDK at runtime.
        return "1.2.0";
    }

    /**
     * Immutable holder for the two custom parameters; the raw "fp" text is kept so each load can
     * parse it and fall back to 0.0.
     */
    public static class ServerParams {
        public final String country;
        public final String fp;

        public ServerParams(String country, String fp) {
            this.country = country;
            this.fp = fp;
        }

        public String getCountry() {
            return country;
        }

        public String getFp() {
            return fp;
        }
    }
}
