package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class ZZS3: SSPAdapter() {
    override val name = "ADMANAGER"

    /**
     * One instance per requested ad unit, all sharing adCount and loaded. adCount must start at
     * the number of callbacks sharing it, or the failure is reported early or never.
     */
    class InterstitialLoadCallback(
        private val adCount: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS3,
        private val timeout: Int,
        private val adUnit: String,
        private val onPaid: (Double) -> Unit
    ) : AdManagerInterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            // Response info is logged only when the error carries one.
            adError.responseInfo?.let { ResponseLogger.log(it, "toString(...)", DeviceInfo, context) }

            // Report the failure only once every requested ad unit has failed and none has loaded
            if (adCount.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }

        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            val responseInfo = interstitialAd.responseInfo.toString()
            DeviceInfo.recordResponse(context, responseInfo)
            // A timeout of zero or below falls back to 230.
            DeviceInfo.recordLoad(
                context.applicationContext, adapter.name, AdFormat.Interstitial, interstitialAd, if(timeout <= 0) 230 else timeout, adUnit, CrackleAd(price, 0, 0), ""
            )
            // The paid listener is set before the load is reported, so a show started from
            // onAdLoaded still has it attached.
            interstitialAd.onPaidEventListener = OnPaidEventListener {
                // Converts micros to whole units, e.g. 1_500_000 micros gives 1.5.
                onPaid(it.valueMicros.toDouble() / 1_000_000)
            }
            // Only the first ad to load among the requests sharing this flag notifies the
            // listener; later loads are still recorded but stay silent.
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    class RewardedLoadCallback(
        private val adCount: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS3,
        private val timeout: Int,
        private val adUnit: String,
        private val onPaid: (Double) -> Unit
    ) : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { ResponseLogger.log(it, "toString(...)", DeviceInfo, context) }

            // The failure is reported only when every shared request has failed and none has
            // loaded.
            if (adCount.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            val responseInfo = rewardedAd.responseInfo.toString()
            DeviceInfo.recordResponse(context, responseInfo)

            DeviceInfo.recordLoad(
                context.applicationContext,
                adapter.name,
                AdFormat.Rewarded,
                rewardedAd,
                if(timeout <= 0) 230 else timeout,
                adUnit,
                CrackleAd(price, 0, 0),
                ""
            )

            rewardedAd.onPaidEventListener = OnPaidEventListener {
                onPaid(it.valueMicros.toDouble() / 1_000_000)
            }
            // The first load wins, as with interstitials.
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    class AppOpenLoadCallback(
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS3,
        private val timeout: Int,
        private val adUnit: String,
        private val listener: CrackleAdListener,
        private val onPaid: (Double) -> Unit
    ) : AppOpenAd.AppOpenAdLoadCallback() {
        /**
         * There is no shared counter here, so every failure goes straight to the listener.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { ResponseLogger.log(it, "toString(...)", DeviceInfo, context) }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }

        override fun onAdLoaded(ad: AppOpenAd) {
            val responseInfo = ad.responseInfo.toString()
            DeviceInfo.recordResponse(context, responseInfo)

            DeviceInfo.recordLoad(
                context.applicationContext, adapter.name,
                AdFormat.AppOpen, ad, if(timeout <= 0) 230 else timeout, adUnit, CrackleAd(price, 0, 0), ""
            )

            ad.onPaidEventListener = OnPaidEventListener {
                onPaid(it.valueMicros.toDouble() / 1_000_000)
            }
            // Every load is reported, with no first-load guard.
            listener.onAdLoaded(price)
        }
    }

    /**
     * This class only reads loaded and never sets it, so a success must be marked by whoever
     * shares the flag.
     */
    class InterstitialAdListener(
        private val adCount: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val onImpression: () -> Unit
    ) : AdListener() {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { ResponseLogger.log(it, "toString(...)", DeviceInfo, context) }

            // This decrements the same counter as the load callbacks, so each request must count
            // once.
            if (adCount.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }

        override fun onAdImpression() {
            onImpression()
        }
    }

    class ViewAdListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val adUnit: Ref.ObjectRef<String>,
        private val onImpression: () -> Unit
    ): AdListener() {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { ResponseLogger.log(it, "toString(...)", DeviceInfo, context) }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }

        override fun onAdImpression() {
            // The unit is read at impression time, so any reassignment of the shared ref before
            // then is what gets recorded.
            DeviceInfo.recordImpression(adUnit.element)
            onImpression()
        }
    }

    class ViewAdTrackingListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val adUnit: Ref.ObjectRef<String>,
        private val onImpression: () -> Unit

    ): AdListener() {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { ResponseLogger.log(it, "toString(...)", DeviceInfo, context) }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }

        override fun onAdImpression() {
            // The unit is read from the shared ref when the impression fires, not when the
            // listener is built.
            DeviceInfo.recordImpression(adUnit.element)
            onImpression()
        }
    }
}
