/*
 * Provides the serializer for SdkSettings, which has seven optional elements "a" to "g". They are
 * a similarity id string, an AdUnitInfo, two AdSizeInfo values for the regular and MREC banners, a
 * Double priority, a Long ad frequency and an AdFormatConfig of Element. Decoding uses the same
 * sequential-or-indexed pattern as AppConfigPayloadSerializer and tracks arrived elements in a
 * seven-bit mask. That mask goes to the SdkSettings constructor, and serialize delegates to
 * SdkSettings.write$Self.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.core_sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object SdkSettingsSerializer : GeneratedSerializer<SdkSettings> {
    /**
     * Every element is marked optional (true), so the input may omit any of them; indices 0 to 6
     * tie each name to its slot in childSerializers and in the decode loop.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d3", this, 7).apply {
        addElement("a", true)
        addElement("b", true)
        addElement("c", true)
        addElement("d", true)
        addElement("e", true)
        addElement("f", true)
        addElement("g", true)
    }

    /**
     * Both banner slots share AdSizeInfoSerializer, and the last slot wraps ElementSerializer in
     * an AdFormatConfigSerializer; deserialize builds that wrapper afresh at each use.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        AdUnitInfoSerializer,
        AdSizeInfoSerializer,
        AdSizeInfoSerializer,
        DoubleSerializer,
        LongSerializer,
        AdFormatConfigSerializer(ElementSerializer),
    )

    override fun deserialize(decoder: Decoder): SdkSettings {
        val decoder1 = decoder.beginStructure(descriptor)
        val decodeSequentially = decoder1.decodeSequentially()
        var similarityId: String? = null
        var adUnitInfo: AdUnitInfo? = null
        var regularBannerInfo: AdSizeInfo? = null
        var mrecBannerInfo: AdSizeInfo? = null
        // The two primitives default to 0.0 and 0 when absent, so only the mask can tell a missing
        // value from a real zero.
        var priority = 0.0
        var adFreq = 0L
        var config: AdFormatConfig<Element>? = null
        // Bit mask of the elements that were read
        var seen = 0
        if (decodeSequentially) {
            similarityId = decoder1.decodeStringElement(descriptor, 0)
            adUnitInfo = decoder1.decodeSerializableElement(descriptor, 1, AdUnitInfoSerializer, null)
            regularBannerInfo = decoder1.decodeSerializableElement(descriptor, 2, AdSizeInfoSerializer, null)
            mrecBannerInfo = decoder1.decodeSerializableElement(descriptor, 3, AdSizeInfoSerializer, null)
            priority = decoder1.decodeDoubleElement(descriptor, 4)
            adFreq = decoder1.decodeLongElement(descriptor, 5)
            config = decoder1.decodeSerializableElement(descriptor, 6, AdFormatConfigSerializer(ElementSerializer), null)
            // 127 is 2^7 − 1, the low seven bits set, one for each element.
            seen = 127
        } else {
            var decoding = true
            while (decoding) {
                val decodeElementIndex = decoder1.decodeElementIndex(descriptor)
                when (decodeElementIndex) {
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    0 -> {
                        similarityId = decoder1.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }

                    1 -> {
                        // Passes the earlier value as the previous one, so a repeated nested
                        // element is decoded against it instead of against null.
                        adUnitInfo = decoder1.decodeSerializableElement(descriptor, 1, AdUnitInfoSerializer, adUnitInfo)
                        seen = seen or 2
                    }

                    2 -> {
                        regularBannerInfo = decoder1.decodeSerializableElement(descriptor, 2, AdSizeInfoSerializer, regularBannerInfo)
                        seen = seen or 4
                    }

                    3 -> {
                        mrecBannerInfo = decoder1.decodeSerializableElement(descriptor, 3, AdSizeInfoSerializer, mrecBannerInfo)
                        seen = seen or 8
                    }

                    4 -> {
                        priority = decoder1.decodeDoubleElement(descriptor, 4)
                        // From bit 4 upward the masks are written in hex: 0x10 = 16 = 1 shl 4 for
                        // priority, up to 0x40 = 64 for config. Input carrying only "a" and "e"
                        // gives 0x11 = 17.
                        seen = seen or 0x10
                    }

                    5 -> {
                        adFreq = decoder1.decodeLongElement(descriptor, 5)
                        seen = seen or 0x20
                    }

                    6 -> {
                        config = decoder1.decodeSerializableElement(descriptor, 6, AdFormatConfigSerializer(ElementSerializer), config)
                        seen = seen or 0x40
                    }

                    else -> {
                        // Any index outside 0 to 6 other than DECODE_DONE ends decoding with
                        // UnknownFieldException.
                        throw UnknownFieldException(decodeElementIndex)
                    }
                }
            }
        }
        decoder1.endStructure(descriptor)
        // Arguments follow descriptor order after the mask, and the trailing null fills the last
        // constructor parameter.
        return SdkSettings(
            seen,
            similarityId,
            adUnitInfo,
            regularBannerInfo,
            mrecBannerInfo,
            priority,
            adFreq,
            config,
            null
        )
    }

    /**
     * Uses one descriptor for begin, write and end, keeping element indices consistent with those
     * deserialize reads.
     */
    override fun serialize(encoder: Encoder, value: SdkSettings) {
        val encoder1 = encoder.beginStructure(descriptor)
        SdkSettings.`write$Self`(value, encoder1, descriptor)
        encoder1.endStructure(descriptor)
    }
}
