/*
 * Turns the splash SDK's load outcome into a cached core ad and a listener call. On success it
 * either caches the ad at once, or hands the readiness check and the cache step to
 * DeviceInfo.awaitReady. The price passed in becomes both the CrackleAd's value and, through
 * RatioCalculator, the revenue reported.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

/**
 * Load results of a splash ad loaded by bid token. The ad is cached as AdFormat.AO with the list
 * [handler, bidToken] that showAppOpenAd expects, waiting for the handler to be ready while the
 * core is still initializing; a failure frees the app-open slot.
 */
internal class SplashLoadListener(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val bidToken: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val maxInternalRetry: Int,
    private val refId: String,
    private val onRevenuePaid: (Double) -> Unit,
    private val listener: CrackleAdListener
) : MBSplashLoadListener {

    override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
        // The slot is freed before the listener is told, so a retry started from its callback
        // finds it free.
        ZZS5.isAppOpenAdCalled.set(false)
        // A null SDK message becomes an empty string, and the SDK's code passes through as the
        // error code.
        listener.onAdFailedToLoad(AdsError(code, message.orEmpty()))
    }

    override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
        val crackleAd = CrackleAd(price, 0, 0)
        // The code waits only when both conditions hold. If the core does not ask for a wait, or
        // the handler is already ready for the token, the else branch caches straight away.
        if (DeviceInfo.shouldAwaitReady() && !handler.isReady(bidToken)) {
            // After the report string and retry limit, the lambdas are, in order: the readiness
            // check; the step that takes the expiry, reports revenue and caches the ad; the
            // failure and success calls to the listener; and a no-op.
            DeviceInfo.awaitReady(
                "ssp=s5&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                maxInternalRetry,
                { handler.isReady(bidToken) },
                { expiry: Int ->
                    RatioCalculator.divide(price, 1000.0) { onRevenuePaid(it) }
                    DeviceInfo.cacheAd(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.AO,
                        listOf(handler, bidToken),
                        expiry,
                        refId,
                        crackleAd,
                        ""
                    )
                },
                { listener.onAdFailedToLoad(adapter.getInternalErrorMsg()) },
                { listener.onAdLoaded(price) },
                {}
            )
        } else {
            // The expiry falls back to 230 when no positive retry limit is given. For example, a
            // maxInternalRetry of 0 or -1 gives 230, and 45 gives 45.
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.AO,
                listOf(handler, bidToken),
                if (maxInternalRetry <= 0) 230 else maxInternalRetry,
                refId,
                crackleAd,
                ""
            )
            // Revenue is reported before the listener hears onAdLoaded.
            RatioCalculator.divide(price, 1000.0) { onRevenuePaid(it) }
            listener.onAdLoaded(price)
        }
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, zoomOut: Boolean) = Unit
}
