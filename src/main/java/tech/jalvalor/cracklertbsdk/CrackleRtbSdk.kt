/*
 * Holds the RTB SDK's shared state, the publisher id and a main-thread coroutine scope, and
 * performs the ad request used by the ad classes. requestAd reads pubId when it builds the body,
 * so a request made before setPubId sends an empty id. It posts a JSON body through ApiClient and
 * returns exactly one non-null side: the parsed answer or an AdError.
 */
package tech.jalvalor.cracklertbsdk

import android.content.Context
import kotlinx.coroutines.MainScope
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.network.ApiClient

/**
 * The RTB SDK's entry: the publisher id and the ad request to the ad server's RTB path.
 */
object CrackleRtbSdk {
    /** The RTB ad request on the ad server host; crackle.server points it at this machine. */
    private const val AD_URL = "https://hb.adserver.example/rtb/v1/ad"

    /** Load results are handed to listeners on the main thread. */
    internal val scope = MainScope()

    private var pubId = ""

    fun setPubId(pubId: String) {
        this.pubId = pubId
    }

    /** Nothing to set up before the first request; onInitialized is called once. */
    fun init(context: Context, onInitialized: () -> Unit) {
        onInitialized()
    }

    /**
     * Asks for an ad of the type ("interstitial", "rewarded" or "banner") on the unit at or above
     * the floor (cpm). Returns the answer's JSON, or the AdError that tells why there is none:
     * 3 = no fill (204), 2 = an unreadable answer, else the HTTP status (-1 = no answer).
     */
    internal suspend fun requestAd(
        context: Context,
        adUnitId: String,
        type: String,
        floorPrice: Double,
        sizes: List<AdSize> = emptyList()
    ): Pair<JSONObject?, AdError?> {
        // Example: sizes [BANNER] give "sizes": [{"w": 320, "h": 50}], while the default empty
        // list sends [].
        val body = JSONObject()
            .put("pubId", pubId)
            .put("adUnitId", adUnitId)
            .put("type", type)
            .put("floor", floorPrice)
            .put("sizes", JSONArray(sizes.map { JSONObject().put("w", it.width).put("h", it.height) }))
            .put("bundle", context.packageName)
            .put("sdkVersion", "2.2.13")
        val result = ApiClient.request(
            AD_URL,
            "POST",
            mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
            body = body
        )
        // A result without data becomes an AdError carrying the result's code and message, with a
        // stock message when there is none.
        val data = result.data ?: return null to AdError(result.code, result.message ?: "Request failed")
        // An empty body would fail JSON parsing as code 2, so it is caught first and reported as
        // code 3.
        if (data.isEmpty()) return null to AdError(3, "No fill")
        return try {
            JSONObject(data) to null
        } catch (e: JSONException) {
            // A body that is not a JSON object, such as a bare array or an HTML page, lands here.
            null to AdError(2, "Unreadable ad response")
        }
    }
}
