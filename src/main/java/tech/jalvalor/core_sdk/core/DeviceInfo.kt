/*
 * Holds process-wide state behind one object: the application context set by attach or setCountry,
 * mediation data keyed by name, the adapter type and the country. Its pool methods write to
 * AdFactory.cachedAds, and awaitReady and reportShow route their work through MainThreadRunner.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * The SDK's process-wide registry and reporter: caches loaded ads, gates and polls readiness,
 * logs errors and keeps the mediation data, adapter type and country.
 */
object DeviceInfo {
    /**
     * Only the application context is stored, so no activity is kept alive; deviceId reads through
     * it.
     */
    private var context: Context? = null
    private val mediationData = ConcurrentHashMap<String, MediationData>()
    var adapterType = ""
        private set
    var country: String = Locale.getDefault().country
        private set

    /**
     * Before attach the id is empty, since no context is known.
     */
    val deviceId: String
        get() = context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""

    fun attach(context: Context) {
        this.context = context.applicationContext
    }

    fun logError(message: String, tags: String) {
        Log.e("CrackleSdk", "$tags $message")
    }

    fun logResponseInfo(info: String, context: Context) {
        Log.d("CrackleSdk", "${context.packageName} $info")
    }

    /**
     * Puts a loaded ad into the pool; it expires timeout seconds from now. An SSP calls this before
     * onAdLoaded.
     */
    fun cacheAd(
        context: Context,
        adapter: String,
        format: AdFormat,
        adObject: Any,
        timeout: Int,
        placementId: String,
        crackleAd: CrackleAd,
        adId: String
    ) {
        AdFactory.cachedAds.add(
            CachedAd(adapter, format, adObject, System.currentTimeMillis() + timeout * 1000L, placementId, crackleAd, adId)
        )
        // Re-sorted on every add, so the first match that take finds is the highest-eCPM one.
        AdFactory.cachedAds.sortWith(EcpmComparator())
    }

    /** A shown ad leaves the pool, so it is not handed out again. */
    fun trackImpression(adId: String) {
        // Removes every pooled entry with that adId, not just the first.
        AdFactory.cachedAds.removeAll { it.adId == adId }
    }

    /** True while the SDK's start runs: a loaded ad that is not ready yet is awaited. */
    fun shouldAwaitReady(): Boolean = CrackleSdk.isInitializing

    /**
     * Polls isReady five times a second for up to ten seconds. Ready: onReady(expiry seconds), then
     * onLoaded. Never ready: onFail, then onCleanup, and a report under tags.
     */
    fun awaitReady(
        tags: String,
        timeout: Int,
        isReady: () -> Boolean,
        onReady: (Int) -> Unit,
        onFail: () -> Unit,
        onLoaded: () -> Unit,
        onCleanup: () -> Unit
    ) {
        // Fifty checks 200 ms apart make up the ten seconds. The callback then runs once on a
        // background thread and checks isReady again to choose the outcome. Example: if the ad is
        // ready at the third check, polling stops and onReady then onLoaded run off the main
        // thread.
        MainThreadRunner.runRepeatingTaskUntil(0, 200, TimeUnit.MILLISECONDS, 50, isReady, {}) {
            if (isReady()) {
                // A timeout that is not positive falls back to the fixed 230.
                onReady(if (timeout > 0) timeout else 230)
                onLoaded()
            } else {
                onFail()
                onCleanup()
                logError("adNotReady", tags)
            }
        }
    }

    /**
     * Shows a full-screen native ad's view in a dialog over the activity: displayed when it shows,
     * the reward (if any) and dismissed when it closes.
     */
    fun reportShow(
        activity: Activity,
        view: ViewGroup,
        listener: CrackleAdListener,
        flags: Int,
        ad: CrackleNativeAd,
        sspName: String,
        rewardListener: CrackleUserRewardListener?
    ) {
        // The view is first detached from any former parent, since an Android view can have only
        // one; the dialog then fills the screen with it.
        MainThreadRunner.runOnMainThread {
            (view.parent as? ViewGroup)?.removeView(view)
            Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(view)
                setOnShowListener { listener.onAdDisplayed() }
                setOnDismissListener {
                    // The reward listener, when given, is called on every dismiss, before
                    // onAdDismissed.
                    rewardListener?.onUserRewarded(CrackleReward())
                    listener.onAdDismissed()
                }
                show()
            }
        }
    }

    fun setMediationData(key: String, data: MediationData) {
        mediationData[key] = data
    }

    /**
     * Reads the key name + "_ra", so data meant for this lookup must be stored under that suffix.
     */
    fun getMediationInfo(name: String): MediationData? = mediationData["${name}_ra"]

    fun setAdapterType(type: String) {
        adapterType = type
    }

    fun setCountry(context: Context, country: String?) {
        attach(context)
        // An empty or null country keeps the previous one; the context is attached either way.
        if (!country.isNullOrEmpty()) this.country = country
    }
}
