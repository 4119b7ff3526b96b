/*
 * Converts AdRequest to and from any kotlinx.serialization format as a flat structure of 69
 * optional elements, each addressed by its index. The descriptor gives each index its serial name,
 * childSerializers gives its value type, and the decode calls in deserialize use that same index;
 * all three must stay in step. Serializing hands the writing to AdRequest.`write$Self`, bracketed
 * by beginStructure and endStructure. Deserializing fills one local per element plus three bit
 * masks recording which indexes arrived, then passes the masks and all locals to AdRequest's
 * constructor. The suppressions and the opt-in let this file use the library's internal serializer
 * types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.core_sdk.core

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Opting into InternalSerializationApi is what allows implementing GeneratedSerializer and
 * building a PluginGeneratedSerialDescriptor; being an object, one stateless instance serves every
 * call, and each serialize or deserialize keeps its state in its own locals.
 */
@OptIn(InternalSerializationApi::class)
object ConfigSerializer : GeneratedSerializer<AdRequest> {
    /**
     * Writes one AdRequest. The element order and the set of elements written are decided by
     * AdRequest's own `write$Self`, not here.
     */
    override fun serialize(encoder: Encoder, value: AdRequest) {
        // The composite encoder opened against this descriptor is the only one element writes may
        // go to, and it must be closed by the matching endStructure below.
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        // Passing the same descriptor lets `write$Self` address elements by the indexes declared
        // below, so a reordered descriptor would shift every written key.
        AdRequest.`write$Self`(value, output, descriptor)
        // Ends the structure; without it, formats that close objects or finish length prefixes
        // there would leave the output incomplete.
        output.endStructure(descriptor)
    }

    /**
     * Declares 69 elements, matching the three masks in deserialize (32 + 32 + 5). Passing this
     * serializer lets the descriptor take each element's own descriptor from childSerializers, so
     * an element added here needs a serializer at the same position there. The serial name string
     * is used as given.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g2", this, 69).apply {
        // The true argument marks the element optional, so formats accept input that omits it;
        // every element here is declared that way, so no single key is required by the descriptor.
        // "a" is index 0, bit 1 of the first mask.
        addElement("a", true)
        addElement("b", true)
        addElement("c", true)
        addElement("d", true)
        addElement("e", true)
        addElement("f", true)
        addElement("g", true)
        addElement("h", true)
        addElement("i", true)
        addElement("j", true)
        addElement("k", true)
        addElement("l", true)
        addElement("m", true)
        addElement("n", true)
        addElement("o", true)
        addElement("p", true)
        addElement("q", true)
        addElement("r", true)
        addElement("s", true)
        addElement("t", true)
        addElement("u", true)
        addElement("v", true)
        addElement("w", true)
        addElement("x", true)
        // Index comes from position, not spelling: "x" is index 23 and "z" directly after it is
        // index 24, so deriving an index from a name alphabetically gives the wrong slot.
        addElement("z", true)
        // Two-letter names start here at index 25 ("aa") and run through "bs".
        addElement("aa", true)
        addElement("ab", true)
        addElement("ac", true)
        addElement("ad", true)
        addElement("ae", true)
        addElement("af", true)
        addElement("ag", true)
        addElement("ah", true)
        addElement("ai", true)
        addElement("aj", true)
        addElement("ak", true)
        addElement("al", true)
        addElement("am", true)
        addElement("an", true)
        addElement("ao", true)
        addElement("ap", true)
        addElement("aq", true)
        // "ar" is index 42 and "at" is index 43; inserting a name between them would renumber
        // every later element and its mask bit.
        addElement("ar", true)
        addElement("at", true)
        addElement("au", true)
        addElement("av", true)
        addElement("aw", true)
        addElement("ax", true)
        addElement("ay", true)
        // "az" is index 49 and "ba" is index 50, the first of the six Double elements at 50 to 55.
        addElement("az", true)
        addElement("ba", true)
        addElement("bb", true)
        addElement("bc", true)
        addElement("bd", true)
        addElement("be", true)
        addElement("bf", true)
        addElement("bg", true)
        addElement("bh", true)
        addElement("bi", true)
        addElement("bj", true)
        addElement("bk", true)
        addElement("bl", true)
        addElement("bm", true)
        addElement("bn", true)
        addElement("bo", true)
        addElement("bp", true)
        addElement("bq", true)
        addElement("br", true)
        // "bs" is index 68, the last element, tracked by bit 16 of the third mask.
        addElement("bs", true)
    }

    /**
     * Returns the value serializer for each element, in descriptor order. Position n here must
     * match both the descriptor's element n and the decode call used for index n in deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // Worked check of the alignment: position 41 is Long.serializer(), matching descriptor
        // name "aq", decodeLongElement(descriptor, 41) and the Long local element41. Positions 7,
        // 8, 16, 36 and 37 are ContainerSerializer instances wrapping String, Int,
        // PositionSerializer, Int and Double.
        return arrayOf(
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            Double.serializer(),
            Double.serializer(),
            ContainerSerializer(String.serializer()),
            ContainerSerializer(Int.serializer()),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            ContainerSerializer(PositionSerializer),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Boolean.serializer(),
            Int.serializer(),
            Boolean.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            ContainerSerializer(Int.serializer()),
            ContainerSerializer(Double.serializer()),
            String.serializer(),
            Int.serializer(),
            String.serializer(),
            Long.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Boolean.serializer(),
            Double.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer()
        )
    }

    /**
     * Reads one AdRequest in one of two ways chosen by the decoder: a straight sequential read of
     * all 69 elements, or an index-driven loop for formats that may omit, reorder or repeat
     * elements. Both end the structure and build the result the same way.
     */
    override fun deserialize(decoder: Decoder): AdRequest {
        // All element reads below must go through this composite decoder, and its structure must
        // be closed before returning.
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        // Bit masks of the decoded elements: 0-31, 32-63 and 64-68
        var seen0 = 0
        var seen1 = 0
        // Only the low five bits of this mask are used (indexes 64 to 68), so its largest value is
        // 31.
        var seen2 = 0
        // Until an element is read, each local holds a placeholder (null for strings and
        // containers, 0, 0L, 0.0 or false for primitives); the masks, not these values, show
        // whether an element was present.
        var element0: String? = null
        var element1: String? = null
        var element2: String? = null
        var element3: String? = null
        var element4: String? = null
        var element5 = 0.0
        var element6 = 0.0
        // Container locals start as null, and in the loop each one is passed back as the previous
        // value when its index is decoded again.
        var element7: Container<String>? = null
        var element8: Container<Int>? = null
        var element9 = 0
        var element10 = 0
        var element11 = 0
        var element12 = 0
        var element13: String? = null
        var element14 = 0
        var element15 = 0
        var element16: Container<*>? = null
        var element17 = 0
        var element18 = 0
        var element19 = 0
        var element20 = false
        var element21 = 0
        var element22 = false
        var element23: String? = null
        var element24 = 0
        var element25 = 0
        var element26 = 0
        var element27 = 0
        var element28 = 0
        var element29 = 0
        var element30: String? = null
        var element31 = 0
        var element32: String? = null
        var element33 = 0
        var element34: String? = null
        var element35 = 0
        var element36: Container<Int>? = null
        var element37: Container<Double>? = null
        var element38: String? = null
        var element39 = 0
        var element40: String? = null
        // Index 41 is the only Long element, so its placeholder is 0L rather than 0.
        var element41 = 0L
        var element42: String? = null
        var element43 = 0
        var element44 = 0
        var element45: String? = null
        var element46 = 0
        var element47 = 0
        var element48 = 0
        var element49 = 0
        var element50 = 0.0
        var element51 = 0.0
        var element52 = 0.0
        var element53 = 0.0
        var element54 = 0.0
        var element55 = 0.0
        var element56 = false
        var element57 = 0.0
        var element58: String? = null
        var element59: String? = null
        var element60: String? = null
        var element61: String? = null
        var element62: String? = null
        var element63: String? = null
        var element64: String? = null
        var element65: String? = null
        var element66: String? = null
        var element67: String? = null
        var element68: String? = null
        // decodeSequentially returns true only when the format promises to supply every element in
        // descriptor order, so no index lookups or presence checks are needed in this branch.
        if (input.decodeSequentially()) {
            // Reads go strictly from index 0 to 68; skipping or reordering a call here would
            // misread every following element.
            element0 = input.decodeStringElement(descriptor, 0)
            element1 = input.decodeStringElement(descriptor, 1)
            element2 = input.decodeStringElement(descriptor, 2)
            element3 = input.decodeStringElement(descriptor, 3)
            element4 = input.decodeStringElement(descriptor, 4)
            element5 = input.decodeDoubleElement(descriptor, 5)
            element6 = input.decodeDoubleElement(descriptor, 6)
            // Null is passed as the previous value because in this branch each element is read
            // exactly once.
            element7 =
                input.decodeSerializableElement(descriptor, 7, ContainerSerializer(String.serializer()), null)
            element8 =
                input.decodeSerializableElement(descriptor, 8, ContainerSerializer(Int.serializer()), null)
            element9 = input.decodeIntElement(descriptor, 9)
            element10 = input.decodeIntElement(descriptor, 10)
            element11 = input.decodeIntElement(descriptor, 11)
            element12 = input.decodeIntElement(descriptor, 12)
            element13 = input.decodeStringElement(descriptor, 13)
            element14 = input.decodeIntElement(descriptor, 14)
            element15 = input.decodeIntElement(descriptor, 15)
            element16 =
                input.decodeSerializableElement(descriptor, 16, ContainerSerializer(PositionSerializer), null)
            element17 = input.decodeIntElement(descriptor, 17)
            element18 = input.decodeIntElement(descriptor, 18)
            element19 = input.decodeIntElement(descriptor, 19)
            element20 = input.decodeBooleanElement(descriptor, 20)
            element21 = input.decodeIntElement(descriptor, 21)
            element22 = input.decodeBooleanElement(descriptor, 22)
            element23 = input.decodeStringElement(descriptor, 23)
            element24 = input.decodeIntElement(descriptor, 24)
            element25 = input.decodeIntElement(descriptor, 25)
            element26 = input.decodeIntElement(descriptor, 26)
            element27 = input.decodeIntElement(descriptor, 27)
            element28 = input.decodeIntElement(descriptor, 28)
            element29 = input.decodeIntElement(descriptor, 29)
            element30 = input.decodeStringElement(descriptor, 30)
            element31 = input.decodeIntElement(descriptor, 31)
            element32 = input.decodeStringElement(descriptor, 32)
            element33 = input.decodeIntElement(descriptor, 33)
            element34 = input.decodeStringElement(descriptor, 34)
            element35 = input.decodeIntElement(descriptor, 35)
            element36 = input.decodeSerializableElement(descriptor, 36, ContainerSerializer(Int.serializer()), null)
            element37 =
                input.decodeSerializableElement(descriptor, 37, ContainerSerializer(Double.serializer()), null)
            element38 = input.decodeStringElement(descriptor, 38)
            element39 = input.decodeIntElement(descriptor, 39)
            element40 = input.decodeStringElement(descriptor, 40)
            element41 = input.decodeLongElement(descriptor, 41)
            element42 = input.decodeStringElement(descriptor, 42)
            element43 = input.decodeIntElement(descriptor, 43)
            element44 = input.decodeIntElement(descriptor, 44)
            element45 = input.decodeStringElement(descriptor, 45)
            element46 = input.decodeIntElement(descriptor, 46)
            element47 = input.decodeIntElement(descriptor, 47)
            element48 = input.decodeIntElement(descriptor, 48)
            element49 = input.decodeIntElement(descriptor, 49)
            element50 = input.decodeDoubleElement(descriptor, 50)
            element51 = input.decodeDoubleElement(descriptor, 51)
            element52 = input.decodeDoubleElement(descriptor, 52)
            element53 = input.decodeDoubleElement(descriptor, 53)
            element54 = input.decodeDoubleElement(descriptor, 54)
            element55 = input.decodeDoubleElement(descriptor, 55)
            element56 = input.decodeBooleanElement(descriptor, 56)
            element57 = input.decodeDoubleElement(descriptor, 57)
            element58 = input.decodeStringElement(descriptor, 58)
            element59 = input.decodeStringElement(descriptor, 59)
            element60 = input.decodeStringElement(descriptor, 60)
            element61 = input.decodeStringElement(descriptor, 61)
            element62 = input.decodeStringElement(descriptor, 62)
            element63 = input.decodeStringElement(descriptor, 63)
            element64 = input.decodeStringElement(descriptor, 64)
            element65 = input.decodeStringElement(descriptor, 65)
            element66 = input.decodeStringElement(descriptor, 66)
            element67 = input.decodeStringElement(descriptor, 67)
            element68 = input.decodeStringElement(descriptor, 68)
            // All 69 elements were read, so every bit is set: -1 sets all 32 bits of the first and
            // second masks.
            seen0 = -1
            // 31 is binary 11111, the five bits for indexes 64 to 68.
            seen2 = 31
            seen1 = -1
        } else {
            // Runs until the decoder signals the end of the structure; each pass decodes one
            // element chosen by the decoder.
            var decoding = true
            while (decoding) {
                // The returned index is the element's position in the descriptor, so the branch
                // for each index must use the decode call for that position's type.
                when (val index = input.decodeElementIndex(descriptor)) {
                    // DECODE_DONE only stops the loop; endStructure is called after the loop ends.
                    CompositeDecoder.DECODE_DONE -> {
                        decoding = false
                    }
                    // Indexes 0 to 31 set bit (1 shl index) in seen0. If an index repeats, the
                    // later value overwrites the local and the or leaves the bit unchanged.
                    0 -> {
                        element0 = input.decodeStringElement(descriptor, 0)
                        seen0 = seen0 or 1
                    }
                    1 -> {
                        element1 = input.decodeStringElement(descriptor, 1)
                        seen0 = seen0 or 2
                    }
                    2 -> {
                        element2 = input.decodeStringElement(descriptor, 2)
                        seen0 = seen0 or 4
                    }
                    3 -> {
                        element3 = input.decodeStringElement(descriptor, 3)
                        // Worked case: index 3 gives 1 shl 3 = 8.
                        seen0 = seen0 or 8
                    }
                    4 -> {
                        element4 = input.decodeStringElement(descriptor, 4)
                        seen0 = seen0 or 16
                    }
                    5 -> {
                        element5 = input.decodeDoubleElement(descriptor, 5)
                        seen0 = seen0 or 32
                    }
                    6 -> {
                        element6 = input.decodeDoubleElement(descriptor, 6)
                        seen0 = seen0 or 64
                    }
                    7 -> {
                        // Passing element7 as the previous value gives a format that repeats this
                        // element the value read so far; on the first read it is null.
                        element7 = input.decodeSerializableElement(
                            descriptor,
                            7,
                            ContainerSerializer(String.serializer()),
                            element7
                        )
                        seen0 = seen0 or 128
                    }
                    8 -> {
                        element8 = input.decodeSerializableElement(
                            descriptor,
                            8,
                            ContainerSerializer(Int.serializer()),
                            element8
                        )
                        seen0 = seen0 or 256
                    }
                    9 -> {
                        element9 = input.decodeIntElement(descriptor, 9)
                        seen0 = seen0 or 512
                    }
                    10 -> {
                        element10 = input.decodeIntElement(descriptor, 10)
                        seen0 = seen0 or 1024
                    }
                    11 -> {
                        element11 = input.decodeIntElement(descriptor, 11)
                        seen0 = seen0 or 2048
                    }
                    12 -> {
                        element12 = input.decodeIntElement(descriptor, 12)
                        seen0 = seen0 or 4096
                    }
                    13 -> {
                        element13 = input.decodeStringElement(descriptor, 13)
                        seen0 = seen0 or 8192
                    }
                    14 -> {
                        element14 = input.decodeIntElement(descriptor, 14)
                        seen0 = seen0 or 16384
                    }
                    15 -> {
                        element15 = input.decodeIntElement(descriptor, 15)
                        // Index 15 gives 1 shl 15 = 32768.
                        seen0 = seen0 or 32768
                    }
                    16 -> {
                        element16 = input.decodeSerializableElement(
                            descriptor,
                            16,
                            ContainerSerializer(
                                PositionSerializer
                            ),
                            element16
                        )
                        seen0 = seen0 or 65536
                    }
                    17 -> {
                        element17 = input.decodeIntElement(descriptor, 17)
                        seen0 = seen0 or 131072
                    }
                    18 -> {
                        element18 = input.decodeIntElement(descriptor, 18)
                        seen0 = seen0 or 262144
                    }
                    19 -> {
                        element19 = input.decodeIntElement(descriptor, 19)
                        seen0 = seen0 or 524288
                    }
                    20 -> {
                        element20 = input.decodeBooleanElement(descriptor, 20)
                        seen0 = seen0 or 1048576
                    }
                    21 -> {
                        element21 = input.decodeIntElement(descriptor, 21)
                        seen0 = seen0 or 2097152
                    }
                    22 -> {
                        element22 = input.decodeBooleanElement(descriptor, 22)
                        seen0 = seen0 or 4194304
                    }
                    23 -> {
                        element23 = input.decodeStringElement(descriptor, 23)
                        seen0 = seen0 or 8388608
                    }
                    24 -> {
                        element24 = input.decodeIntElement(descriptor, 24)
                        seen0 = seen0 or 16777216
                    }
                    25 -> {
                        element25 = input.decodeIntElement(descriptor, 25)
                        seen0 = seen0 or 33554432
                    }
                    26 -> {
                        element26 = input.decodeIntElement(descriptor, 26)
                        seen0 = seen0 or 67108864
                    }
                    27 -> {
                        element27 = input.decodeIntElement(descriptor, 27)
                        seen0 = seen0 or 134217728
                    }
                    28 -> {
                        element28 = input.decodeIntElement(descriptor, 28)
                        seen0 = seen0 or 268435456
                    }
                    29 -> {
                        element29 = input.decodeIntElement(descriptor, 29)
                        seen0 = seen0 or 536870912
                    }
                    30 -> {
                        element30 = input.decodeStringElement(descriptor, 30)
                        seen0 = seen0 or 1073741824
                    }
                    31 -> {
                        element31 = input.decodeIntElement(descriptor, 31)
                        // Bit 31 is the sign bit, so 1 shl 31 is Int.MIN_VALUE, not a positive
                        // number.
                        seen0 = seen0 or Int.MIN_VALUE
                    }
                    // Indexes 32 to 63 go into seen1 at bit (index - 32); index 32 therefore sets
                    // bit 0, value 1.
                    32 -> {
                        element32 = input.decodeStringElement(descriptor, 32)
                        seen1 = seen1 or 1
                    }
                    33 -> {
                        element33 = input.decodeIntElement(descriptor, 33)
                        seen1 = seen1 or 2
                    }
                    34 -> {
                        element34 = input.decodeStringElement(descriptor, 34)
                        seen1 = seen1 or 4
                    }
                    35 -> {
                        element35 = input.decodeIntElement(descriptor, 35)
                        seen1 = seen1 or 8
                    }
                    36 -> {
                        element36 = input.decodeSerializableElement(
                            descriptor,
                            36,
                            ContainerSerializer(Int.serializer()),
                            element36
                        )
                        seen1 = seen1 or 16
                    }
                    37 -> {
                        element37 = input.decodeSerializableElement(
                            descriptor,
                            37,
                            ContainerSerializer(Double.serializer()),
                            element37
                        )
                        seen1 = seen1 or 32
                    }
                    38 -> {
                        element38 = input.decodeStringElement(descriptor, 38)
                        seen1 = seen1 or 64
                    }
                    39 -> {
                        element39 = input.decodeIntElement(descriptor, 39)
                        seen1 = seen1 or 128
                    }
                    40 -> {
                        element40 = input.decodeStringElement(descriptor, 40)
                        seen1 = seen1 or 256
                    }
                    41 -> {
                        // Worked case: index 41 sets bit 41 - 32 = 9, value 512, and is read with
                        // decodeLongElement.
                        element41 = input.decodeLongElement(descriptor, 41)
                        seen1 = seen1 or 512
                    }
                    42 -> {
                        element42 = input.decodeStringElement(descriptor, 42)
                        seen1 = seen1 or 1024
                    }
                    43 -> {
                        element43 = input.decodeIntElement(descriptor, 43)
                        seen1 = seen1 or 2048
                    }
                    44 -> {
                        element44 = input.decodeIntElement(descriptor, 44)
                        seen1 = seen1 or 4096
                    }
                    45 -> {
                        element45 = input.decodeStringElement(descriptor, 45)
                        seen1 = seen1 or 8192
                    }
                    46 -> {
                        element46 = input.decodeIntElement(descriptor, 46)
                        seen1 = seen1 or 16384
                    }
                    47 -> {
                        element47 = input.decodeIntElement(descriptor, 47)
                        seen1 = seen1 or 32768
                    }
                    48 -> {
                        element48 = input.decodeIntElement(descriptor, 48)
                        seen1 = seen1 or 65536
                    }
                    49 -> {
                        element49 = input.decodeIntElement(descriptor, 49)
                        seen1 = seen1 or 131072
                    }
                    50 -> {
                        element50 = input.decodeDoubleElement(descriptor, 50)
                        seen1 = seen1 or 262144
                    }
                    51 -> {
                        element51 = input.decodeDoubleElement(descriptor, 51)
                        seen1 = seen1 or 524288
                    }
                    52 -> {
                        element52 = input.decodeDoubleElement(descriptor, 52)
                        seen1 = seen1 or 1048576
                    }
                    53 -> {
                        element53 = input.decodeDoubleElement(descriptor, 53)
                        seen1 = seen1 or 2097152
                    }
                    54 -> {
                        element54 = input.decodeDoubleElement(descriptor, 54)
                        seen1 = seen1 or 4194304
                    }
                    55 -> {
                        element55 = input.decodeDoubleElement(descriptor, 55)
                        seen1 = seen1 or 8388608
                    }
                    56 -> {
                        // Index 56 sets bit 24, value 16777216; it is the only Boolean element
                        // among indexes 50 to 57.
                        element56 = input.decodeBooleanElement(descriptor, 56)
                        seen1 = seen1 or 16777216
                    }
                    57 -> {
                        element57 = input.decodeDoubleElement(descriptor, 57)
                        seen1 = seen1 or 33554432
                    }
                    58 -> {
                        element58 = input.decodeStringElement(descriptor, 58)
                        seen1 = seen1 or 67108864
                    }
                    59 -> {
                        element59 = input.decodeStringElement(descriptor, 59)
                        seen1 = seen1 or 134217728
                    }
                    60 -> {
                        element60 = input.decodeStringElement(descriptor, 60)
                        seen1 = seen1 or 268435456
                    }
                    61 -> {
                        element61 = input.decodeStringElement(descriptor, 61)
                        seen1 = seen1 or 536870912
                    }
                    62 -> {
                        element62 = input.decodeStringElement(descriptor, 62)
                        seen1 = seen1 or 1073741824
                    }
                    63 -> {
                        element63 = input.decodeStringElement(descriptor, 63)
                        // Index 63 sets bit 31 of seen1, which is again Int.MIN_VALUE.
                        seen1 = seen1 or Int.MIN_VALUE
                    }
                    // Indexes 64 to 68 go into seen2 at bit (index - 64), so index 64 sets value
                    // 1.
                    64 -> {
                        element64 = input.decodeStringElement(descriptor, 64)
                        seen2 = seen2 or 1
                    }
                    65 -> {
                        element65 = input.decodeStringElement(descriptor, 65)
                        seen2 = seen2 or 2
                    }
                    66 -> {
                        element66 = input.decodeStringElement(descriptor, 66)
                        seen2 = seen2 or 4
                    }
                    67 -> {
                        element67 = input.decodeStringElement(descriptor, 67)
                        seen2 = seen2 or 8
                    }
                    68 -> {
                        element68 = input.decodeStringElement(descriptor, 68)
                        // Index 68 sets bit 4, value 16, the highest bit seen2 can hold.
                        seen2 = seen2 or 16
                    }
                    else -> {
                        // Any index outside 0 to 68 that is not DECODE_DONE, including
                        // CompositeDecoder.UNKNOWN_NAME, stops decoding with an exception. The
                        // structure is not ended in that case.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }

        // Closes the structure opened at the start; it runs on both branches and only after all
        // element reads.
        input.endStructure(descriptor)
        // The three masks come first, then the 69 locals in index order, then a trailing null for
        // a final parameter no element supplies. A clear mask bit tells AdRequest that the
        // matching argument is still the placeholder set above. For example, input holding only
        // "aq" gives seen0 = 0, seen1 = 512 and seen2 = 0.
        return AdRequest(
            seen0,
            seen1,
            seen2,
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
            element28,
            element29,
            element30,
            element31,
            element32,
            element33,
            element34,
            element35,
            element36,
            element37,
            element38,
            element39,
            element40,
            element41,
            element42,
            element43,
            element44,
            element45,
            element46,
            element47,
            element48,
            element49,
            element50,
            element51,
            element52,
            element53,
            element54,
            element55,
            element56,
            element57,
            element58,
            element59,
            element60,
            element61,
            element62,
            element63,
            element64,
            element65,
            element66,
            element67,
            element68,
            null
        )
    }
}
