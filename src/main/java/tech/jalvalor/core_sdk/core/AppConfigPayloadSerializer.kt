/*
 * Provides the kotlinx.serialization serializer for AppConfigPayload, a record of 28 required
 * elements named "0" to "27". Element 1 is a list of ConfigItem and every other element is a
 * string. deserialize reads the elements either in fixed order or by index as the decoder reports
 * them. It records which ones arrived in an Int bit mask and hands the mask and the values to
 * AppConfigPayload's constructor, while serialize delegates writing to
 * AppConfigPayload.write$Self. The file-level suppression lets the code use library declarations
 * marked internal, such as PluginGeneratedSerialDescriptor and the built-in serializers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.core_sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * As a Kotlin object it is initialised once, so the descriptor is built a single time and shared
 * by every encode and decode.
 */
object AppConfigPayloadSerializer : GeneratedSerializer<AppConfigPayload> {
    /**
     * The count of 28 must match the number of addElement calls below and the size of
     * childSerializers. Each element's position is the index the decode loop switches on, and the
     * false flag marks every element as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o1", this, 28).apply {
        addElement("0", false)
        addElement("1", false)
        addElement("2", false)
        addElement("3", false)
        addElement("4", false)
        addElement("5", false)
        addElement("6", false)
        addElement("7", false)
        addElement("8", false)
        addElement("9", false)
        addElement("10", false)
        addElement("11", false)
        addElement("12", false)
        addElement("13", false)
        addElement("14", false)
        addElement("15", false)
        addElement("16", false)
        addElement("17", false)
        addElement("18", false)
        addElement("19", false)
        addElement("20", false)
        addElement("21", false)
        addElement("22", false)
        addElement("23", false)
        addElement("24", false)
        addElement("25", false)
        addElement("26", false)
        addElement("27", false)
    }

    /**
     * Holds one serializer per element, in descriptor order: position 1 decodes a list through
     * ConfigItemSerializer and every other position is a plain string. Reordering either this
     * array or the descriptor would pair elements with the wrong serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        ArrayListSerializer(ConfigItemSerializer),
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
    )

    /**
     * beginStructure must come first and endStructure last; every read in between goes through
     * decoder1, not the outer decoder.
     */
    override fun deserialize(decoder: Decoder): AppConfigPayload {
        val decoder1 = decoder.beginStructure(descriptor)
        // True only when the format promises every element in index order, which lets the first
        // branch skip the index loop.
        val decodeSequentially = decoder1.decodeSequentially()
        var element0: String? = null
        // Every element starts null and stays null if the input never supplies it; the list is the
        // only slot that is not a String.
        var element1: List<ConfigItem>? = null
        var element2: String? = null
        var element3: String? = null
        var element4: String? = null
        var element5: String? = null
        var element6: String? = null
        var element7: String? = null
        var element8: String? = null
        var element9: String? = null
        var element10: String? = null
        var element11: String? = null
        var element12: String? = null
        var element13: String? = null
        var element14: String? = null
        var element15: String? = null
        var element16: String? = null
        var element17: String? = null
        var element18: String? = null
        var element19: String? = null
        var element20: String? = null
        var element21: String? = null
        var element22: String? = null
        var element23: String? = null
        var element24: String? = null
        var element25: String? = null
        var element26: String? = null
        var element27: String? = null
        // Bit mask of the elements that were read
        var seen = 0
        // Sequential path: reads all 28 elements by index, one after another, without asking the
        // decoder which element comes next.
        if (decodeSequentially) {
            element0 = decoder1.decodeStringElement(descriptor, 0)
            // Passes null as the previous value because each element is read exactly once on this
            // path.
            element1 = decoder1.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ConfigItemSerializer), null)
            element2 = decoder1.decodeStringElement(descriptor, 2)
            element3 = decoder1.decodeStringElement(descriptor, 3)
            element4 = decoder1.decodeStringElement(descriptor, 4)
            element5 = decoder1.decodeStringElement(descriptor, 5)
            element6 = decoder1.decodeStringElement(descriptor, 6)
            element7 = decoder1.decodeStringElement(descriptor, 7)
            element8 = decoder1.decodeStringElement(descriptor, 8)
            element9 = decoder1.decodeStringElement(descriptor, 9)
            element10 = decoder1.decodeStringElement(descriptor, 10)
            element11 = decoder1.decodeStringElement(descriptor, 11)
            element12 = decoder1.decodeStringElement(descriptor, 12)
            element13 = decoder1.decodeStringElement(descriptor, 13)
            element14 = decoder1.decodeStringElement(descriptor, 14)
            element15 = decoder1.decodeStringElement(descriptor, 15)
            element16 = decoder1.decodeStringElement(descriptor, 16)
            element17 = decoder1.decodeStringElement(descriptor, 17)
            element18 = decoder1.decodeStringElement(descriptor, 18)
            element19 = decoder1.decodeStringElement(descriptor, 19)
            element20 = decoder1.decodeStringElement(descriptor, 20)
            element21 = decoder1.decodeStringElement(descriptor, 21)
            element22 = decoder1.decodeStringElement(descriptor, 22)
            element23 = decoder1.decodeStringElement(descriptor, 23)
            element24 = decoder1.decodeStringElement(descriptor, 24)
            element25 = decoder1.decodeStringElement(descriptor, 25)
            element26 = decoder1.decodeStringElement(descriptor, 26)
            element27 = decoder1.decodeStringElement(descriptor, 27)
            // Equals 2^28 − 1, so the low 28 bits are all set, one per element, since every
            // element was just read.
            seen = 268435455
        } else {
            var decoding = true
            while (decoding) {
                // Elements may arrive in any order and any subset. The loop runs until the decoder
                // returns DECODE_DONE.
                val decodeElementIndex = decoder1.decodeElementIndex(descriptor)
                when (decodeElementIndex) {
                    // DECODE_DONE is the only normal way out of the loop; every other exit is an
                    // exception.
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    0 -> {
                        element0 = decoder1.decodeStringElement(descriptor, 0)
                        // Element i sets bit i, that is the value 1 shl i, so element 0 sets 1.
                        seen = seen or 1
                    }

                    1 -> {
                        // Passes the list read so far as the previous value, so a repeated element
                        // 1 is decoded against it instead of against null.
                        element1 = decoder1.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ConfigItemSerializer), element1)
                        seen = seen or 2
                    }

                    2 -> {
                        element2 = decoder1.decodeStringElement(descriptor, 2)
                        // Bit 2 is 4; if only elements 0 and 2 arrive, the final mask is 1 or 4 =
                        // 5.
                        seen = seen or 4
                    }

                    3 -> {
                        element3 = decoder1.decodeStringElement(descriptor, 3)
                        seen = seen or 8
                    }

                    4 -> {
                        element4 = decoder1.decodeStringElement(descriptor, 4)
                        seen = seen or 16
                    }

                    5 -> {
                        element5 = decoder1.decodeStringElement(descriptor, 5)
                        seen = seen or 32
                    }

                    6 -> {
                        element6 = decoder1.decodeStringElement(descriptor, 6)
                        seen = seen or 64
                    }

                    7 -> {
                        element7 = decoder1.decodeStringElement(descriptor, 7)
                        seen = seen or 128
                    }

                    8 -> {
                        // A repeated string element simply overwrites the earlier value, and its
                        // mask bit stays set.
                        element8 = decoder1.decodeStringElement(descriptor, 8)
                        seen = seen or 256
                    }

                    9 -> {
                        element9 = decoder1.decodeStringElement(descriptor, 9)
                        seen = seen or 512
                    }

                    10 -> {
                        element10 = decoder1.decodeStringElement(descriptor, 10)
                        seen = seen or 1024
                    }

                    11 -> {
                        element11 = decoder1.decodeStringElement(descriptor, 11)
                        seen = seen or 2048
                    }

                    12 -> {
                        element12 = decoder1.decodeStringElement(descriptor, 12)
                        seen = seen or 4096
                    }

                    13 -> {
                        element13 = decoder1.decodeStringElement(descriptor, 13)
                        seen = seen or 8192
                    }

                    14 -> {
                        element14 = decoder1.decodeStringElement(descriptor, 14)
                        seen = seen or 16384
                    }

                    15 -> {
                        element15 = decoder1.decodeStringElement(descriptor, 15)
                        seen = seen or 32768
                    }

                    16 -> {
                        element16 = decoder1.decodeStringElement(descriptor, 16)
                        seen = seen or 65536
                    }

                    17 -> {
                        element17 = decoder1.decodeStringElement(descriptor, 17)
                        seen = seen or 131072
                    }

                    18 -> {
                        element18 = decoder1.decodeStringElement(descriptor, 18)
                        seen = seen or 262144
                    }

                    19 -> {
                        element19 = decoder1.decodeStringElement(descriptor, 19)
                        seen = seen or 524288
                    }

                    20 -> {
                        element20 = decoder1.decodeStringElement(descriptor, 20)
                        seen = seen or 1048576
                    }

                    21 -> {
                        element21 = decoder1.decodeStringElement(descriptor, 21)
                        seen = seen or 2097152
                    }

                    22 -> {
                        element22 = decoder1.decodeStringElement(descriptor, 22)
                        seen = seen or 4194304
                    }

                    23 -> {
                        element23 = decoder1.decodeStringElement(descriptor, 23)
                        seen = seen or 8388608
                    }

                    24 -> {
                        element24 = decoder1.decodeStringElement(descriptor, 24)
                        seen = seen or 16777216
                    }

                    25 -> {
                        element25 = decoder1.decodeStringElement(descriptor, 25)
                        seen = seen or 33554432
                    }

                    26 -> {
                        element26 = decoder1.decodeStringElement(descriptor, 26)
                        seen = seen or 67108864
                    }

                    27 -> {
                        element27 = decoder1.decodeStringElement(descriptor, 27)
                        // The highest bit used is 1 shl 27 = 134217728, which still fits in a
                        // positive Int.
                        seen = seen or 134217728
                    }

                    else -> {
                        // Any index outside 0 to 27 other than DECODE_DONE ends decoding with
                        // UnknownFieldException.
                        throw UnknownFieldException(decodeElementIndex)
                    }
                }
            }
        }
        // Must follow the last element read on either path, pairing with the beginStructure call
        // at the top.
        decoder1.endStructure(descriptor)
        // The mask comes first, then the 28 values in index order, then null for the final
        // constructor parameter; elements that never arrived reach the constructor as null.
        return AppConfigPayload(
            seen,
            element0,
            element1,
            element2,
            element3,
            element4,
            element5,
            element6,
            element7,
            element8,
            element9,
            element10,
            element11,
            element12,
            element13,
            element14,
            element15,
            element16,
            element17,
            element18,
            element19,
            element20,
            element21,
            element22,
            element23,
            element24,
            element25,
            element26,
            element27,
            null
        )
    }

    /**
     * Wraps the write in its own begin/end structure pair; which elements get written, and how, is
     * decided by write$Self.
     */
    override fun serialize(encoder: Encoder, value: AppConfigPayload) {
        val encoder1 = encoder.beginStructure(descriptor)
        // Passes the same descriptor used by deserialize, so element indices on output match those
        // read on input.
        AppConfigPayload.`write$Self`(value, encoder1, descriptor)
        encoder1.endStructure(descriptor)
    }
}
