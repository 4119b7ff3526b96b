/*
 * Process-wide state shared by the core: config is replaced as a whole, the ad pool is shared
 * across threads, and SSP adapters are found by name through reflection, so a build lacking one
 * still runs.
 */
package tech.jalvalor.core_sdk.core

import java.util.Collections
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The app config from the server, the pool of cached ads (highest eCPM first), the bid stats and
 * the SSP registry.
 */
object AdFactory {
    @Volatile
    var config = SdkConfig()

    /** getSspList's cutoffs: the config's elements "ad".."ai". */
    val thresholds: SdkConfig get() = config

    val stats = AdStats()

    /**
     * The wrapper locks single calls, but iteration or find-then-remove must hold
     * synchronized(cachedAds), as take does.
     */
    val cachedAds: MutableList<CachedAd> = Collections.synchronizedList(mutableListOf())

    private val sspClasses = mapOf(
        "3" to "tech.jalvalor.s3.ZZS3",
        "5" to "tech.jalvalor.s5.ZZS5",
        "6" to "tech.jalvalor.fyber.ZZS6",
        "10" to "tech.jalvalor.rtb.ZZS10",
        "12" to "tech.jalvalor.s5.ZZS12",
        "13" to "tech.jalvalor.s13.ZZS13"
    )

    fun adUnits(): List<AdRequest> = config.units?.items.orEmpty()

    fun lines(adUnitId: String): List<Position> = adUnits().find { it.adUnitId == adUnitId }?.lines?.items.orEmpty()

    /** The config's ad unit with this id, or an empty request of the format when it holds none. */
    fun createAdRequest(format: AdFormat, adUnitId: String?): AdRequest =
        adUnits().find { it.adUnitId == adUnitId } ?: AdRequest(adUnitId ?: "", format.code)

    fun currentAdUnitId(): String? = AdTimestamps.lastAdUnitId

    /**
     * The SSP named so, through its class's kept companion `instance`; null when this build has no
     * adapter of that name.
     */
    fun ssp(name: String): SSP? = try {
        // An unknown name returns null early; a missing class, field or getter, or an object that
        // is not an SSP, ends in the catch and also gives null.
        val companion = Class.forName(sspClasses[name] ?: return null).getField("Companion").get(null)
        companion.javaClass.getMethod("getInstance").invoke(companion) as SSP
    } catch (t: Throwable) {
        null
    }
}
