/*
 * Models the app config and keeps its serialized form compact. Decoding goes through the secondary
 * constructor, which gets presence bitmasks and turns absent values into this class's defaults.
 * Example: a config without "c" has the 4 bit of seen0 clear and gets 3_600_000 ms (one hour),
 * while an explicit "c": 0 stays 0. Encoding goes through write$Self, which pairs elements() with
 * the same list taken from SdkConfig(), so writeElements drops every element equal to its default.
 * The primary constructor, elements(), DEFAULTS and SdkConfigSerializer.childSerializers() must
 * keep the same 33-element order.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The app config that the ad server sends ("…g3", read and written by SdkConfigSerializer). Each
 * property bears its element's name, except these, which the core's flow reads:
 * - "b" [units]: the ad units;
 * - "c" [syncInterval]: ms between two stats syncs;
 * - "f" [adIdEnabled]: whether the advertising id may be read;
 * - "g" [showEcpm]: whether eCPM values may be shown;
 * - "j" [publisherId] and "p" [appKey]: the publisher's ids.
 * - "ad" [fullScreenMemoryMin], "ae" [otherMemoryMin] and "af" [memoryMin]: getSspList's floors of
 *   free heap in percent, under which full-screen formats, other formats and every format get
 *   fewer SSPs (none under [memoryMin]);
 * - "ag" [fullScreenThreadMax], "ah" [otherThreadMax] and "ai" [threadMax]: its ceilings of live
 *   threads per 100 MiB of maximum heap, the same way.
 * The rest are only stored and written back. `SdkConfig()` is the config in force before the
 * server answers.
 */
data class SdkConfig(
    val a: Boolean = false, val units: ItemList<AdRequest>? = null, val syncInterval: Long = 3_600_000,
    val d: ItemList<String>? = null, val e: Long = 0, val adIdEnabled: Boolean = false, val showEcpm: Boolean = false,
    val h: Double = 0.0, val i: Int = 0, val publisherId: String = "", val k: Int = 0, val l: Int = 0,
    val m: Boolean = false, val n: Int = 0, val o: Boolean = false, val appKey: String? = null,
    val r: String? = null, val s: String? = null, val t: Int = 0, val u: Double = 0.0, val w: Boolean = false,
    val x: String? = null, val y: Int = 0, val z: Boolean = false, val aa: Boolean = false, val ab: Boolean = false,
    val ac: ItemList<String>? = null,
    val fullScreenMemoryMin: Int = 0, val otherMemoryMin: Int = 0, val memoryMin: Int = 0,
    val fullScreenThreadMax: Int = 0, val otherThreadMax: Int = 0, val threadMax: Int = 0,
) {
    /**
     * SdkConfigSerializer's constructor. An absent element arrives as its serializer's starting
     * value (0, 0.0, false or null), which is its default here except for "c" and "j".
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    constructor(
        seen0: Int, seen1: Int,
        a: Boolean, b: ItemList<*>?, c: Long, d: ItemList<String>?, e: Long, f: Boolean, g: Boolean, h: Double,
        i: Int, j: String?, k: Int, l: Int, m: Boolean, n: Int, o: Boolean, p: String?, r: String?, s: String?,
        t: Int, u: Double, w: Boolean, x: String?, y: Int, z: Boolean, aa: Boolean, ab: Boolean, ac: ItemList<String>?,
        ad: Int, ae: Int, af: Int, ag: Int, ah: Int, ai: Int,
        marker: Any?,
    ) : this(
        a, b as ItemList<AdRequest>?, if (seen0 and 4 != 0) c else 3_600_000, d, e, f, g, h,
        i, j ?: "", k, l, m, n, o, p, r, s, t, u, w, x, y, z, aa, ab, ac, ad, ae, af, ag, ah, ai,
    )

    /** The 33 elements in descriptor order. */
    private fun elements() = listOf(
        a, units, syncInterval, d, e, adIdEnabled, showEcpm, h, i, publisherId, k, l, m, n, o, appKey,
        r, s, t, u, w, x, y, z, aa, ab, ac, fullScreenMemoryMin, otherMemoryMin, memoryMin,
        fullScreenThreadMax, otherThreadMax, threadMax,
    )

    companion object {
        // Built once, when the companion is initialised, from a config holding every default. For
        // example, a syncInterval of 3_600_000 or an empty publisherId matches it and is not
        // written, while a syncInterval of 60_000 is written.
        private val DEFAULTS = SdkConfig().elements()

        // @JvmStatic also puts a static method on SdkConfig itself, so it can be called as
        // SdkConfig.write$Self without going through the Companion instance.
        @JvmStatic
        fun `write$Self`(self: SdkConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, SdkConfigSerializer.childSerializers(), self.elements(), DEFAULTS)
    }
}
