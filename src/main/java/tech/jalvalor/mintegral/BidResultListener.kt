/*
 * Forwards a Mintegral bid result to the core's InAppBidListener. A failure also resets the
 * format's in-flight flag on the adapter and logs the ad unit and the requested price.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.mbbid.out.BidListener
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.s5.ZZS5

/**
 * Hands the SDK's answer to a bid to the core: the bid's price and token, which the load then takes
 * as its payload. A failed bid clears the format's in-flight flag first, so a later bid can try
 * again.
 */
internal class BidResultListener(
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val listener: InAppBidListener,
    private val price: Double,
    private val context: Context,
    private val refId: String,
    private val adUnitId: String
) : BidListener {
    /**
     * The price forwarded is the one the SDK returns, not the constructor's price.
     */
    override fun onSuccess(bidToken: String, price: Double) {
        listener.onBidSuccess(price, bidToken)
    }

    override fun onFailed(message: String?) {
        // The flag is cleared before onBidFailed, so a new bid started from that callback is not
        // blocked.
        adapter.updateAdFormatCalled(adFormat, false)
        listener.onBidFailed(AdsError(0, message.orEmpty()))
        // The c= value is the constructor's price, not a price from the SDK.
        DeviceInfo.logError(
            "onBidFailed=$message&adUnitBid=$adUnitId&c=$price",
            "ssp=s5&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0"
        )
    }
}
