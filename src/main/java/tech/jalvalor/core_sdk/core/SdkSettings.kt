/*
 * Models the server's settings and writes them back compactly. SdkSettingsSerializer decodes
 * through the secondary constructor, which ignores the presence mask and casts config's list type.
 * write$Self pairs elements() with the same list taken from SdkSettings(), so writeElements leaves
 * out every element still at its default.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Settings sent by the ad server ("…d3", read and written by SdkSettingsSerializer); elements "a"…"g"
 * are, in order, [similarityId], [adUnitInfo], [regularBannerInfo], [mrecBannerInfo], [priority],
 * [adFreq] and [config]. They are only stored and written back.
 */
data class SdkSettings(
    val similarityId: String? = null,
    val adUnitInfo: AdUnitInfo? = null,
    val regularBannerInfo: AdSizeInfo? = null,
    val mrecBannerInfo: AdSizeInfo? = null,
    val priority: Double = 0.0,
    val adFreq: Long = 0,
    val config: AdFormatConfig<Element>? = null,
) {
    /** SdkSettingsSerializer's constructor: an absent element arrives as its default. */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    constructor(
        seen: Int, similarityId: String?, adUnitInfo: AdUnitInfo?, regularBannerInfo: AdSizeInfo?, mrecBannerInfo: AdSizeInfo?,
        priority: Double, adFreq: Long, config: AdFormatConfig<*>?, marker: Any?,
    ) : this(similarityId, adUnitInfo, regularBannerInfo, mrecBannerInfo, priority, adFreq, config as AdFormatConfig<Element>?)

    /**
     * Index i must be element i of the descriptor and of childSerializers. A reordered list would
     * write values under the wrong names and with the wrong serializers.
     */
    private fun elements() = listOf(similarityId, adUnitInfo, regularBannerInfo, mrecBannerInfo, priority, adFreq, config)

    companion object {
        // Example: priority 0.0 and adFreq 0 match these defaults and are omitted; adFreq 30
        // differs and is written.
        private val DEFAULTS = SdkSettings().elements()

        @JvmStatic
        fun `write$Self`(self: SdkSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, SdkSettingsSerializer.childSerializers(), self.elements(), DEFAULTS)
    }
}
