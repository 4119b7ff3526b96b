/*
 * Reads and writes SdkConfig through kotlinx.serialization as one structure of 33 elements, each
 * with a short serial name and each flagged optional. The descriptor, childSerializers and the
 * index cases in deserialize all follow the same element order, so an element's position must
 * agree in all three places. Decoding collects each value into a local variable and records which
 * indices appeared in two bit masks. It then hands the masks and the values to the SdkConfig
 * constructor. Encoding is delegated to SdkConfig.`write$Self` between beginStructure and
 * endStructure. Suppressing the visibility checks lets this file use declarations that Kotlin
 * would otherwise reject as invisible here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.core_sdk.core

import kotlinx.serialization.ExperimentalSerializationApi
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
 * Opting in here lets the internal and experimental serialization types below be used without an
 * opt-in requirement at each use.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object SdkConfigSerializer : GeneratedSerializer<SdkConfig> {

    /**
     * The element names are the keys that a format such as JSON reads and writes, so renaming or
     * reordering one changes the stored layout. The list skips "q" and "v", so index 16 is "r" and
     * index 20 is "w". The count of 33 passed here must match the length of the array.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g3", this, 33).apply {
        // Passing true marks every element as optional in the descriptor.
        arrayOf("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "w", "x", "y", "z", "aa", "ab", "ac", "ad", "ae", "af", "ag", "ah", "ai")
            .forEach { addElement(it, true) }
    }

    /**
     * Entry n is the serializer for element n. For example, entry 1 is
     * ItemListSerializer(ConfigSerializer), and entries 3 and 26 are
     * ItemListSerializer(String.serializer()), which matches the calls in deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(Boolean.serializer(), ItemListSerializer(ConfigSerializer), Long.serializer(), ItemListSerializer(String.serializer()), Long.serializer(), Boolean.serializer(), Boolean.serializer(), Double.serializer(), Int.serializer(), String.serializer(), Int.serializer(), Int.serializer(), Boolean.serializer(), Int.serializer(), Boolean.serializer(),
            String.serializer(), String.serializer(), String.serializer(), Int.serializer(), Double.serializer(), Boolean.serializer(), String.serializer(), Int.serializer(), Boolean.serializer(), Boolean.serializer(), Boolean.serializer(), ItemListSerializer(String.serializer()), Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer())
    }

    override fun deserialize(decoder: Decoder): SdkConfig {
        // Each local holds one element. The nullable ones can keep null when their element never
        // arrives in the non-sequential branch.
        var a: Boolean
        var b: ItemList<*>?
        var c: Long
        var d: ItemList<String>?
        var e: Long
        var f: Boolean
        var g: Boolean
        var h: Double
        var i: Int
        var j: String?
        var k: Int
        var l: Int
        var m: Boolean
        var n: Int
        var o: Boolean
        var p: String?
        var r: String?
        var s: String?
        var t: Int
        var u: Double
        var w: Boolean
        var x: String?
        var y: Int
        var z: Boolean
        var aa: Boolean
        var ab: Boolean
        var ac: ItemList<String>?
        var ad: Int
        var ae: Int
        var af: Int
        var ag: Int
        var ah: Int
        var ai: Int
        // The structure opened here is closed with the same descriptor only after every element
        // has been read.
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        // Bit masks of the elements present: elements 0..31 in seen0, element 32 in seen1
        var seen0 = 0
        var seen1 = 0
        // A decoder that reports sequential mode delivers every element in index order. All 33 are
        // therefore read directly, without asking for indices and without defaults.
        if (input.decodeSequentially()) {
            a = input.decodeBooleanElement(descriptor, 0)
            b = input.decodeSerializableElement(descriptor, 1, ItemListSerializer(ConfigSerializer))
            c = input.decodeLongElement(descriptor, 2)
            d = input.decodeSerializableElement(descriptor, 3, ItemListSerializer(String.serializer()))
            e = input.decodeLongElement(descriptor, 4)
            f = input.decodeBooleanElement(descriptor, 5)
            g = input.decodeBooleanElement(descriptor, 6)
            h = input.decodeDoubleElement(descriptor, 7)
            i = input.decodeIntElement(descriptor, 8)
            j = input.decodeStringElement(descriptor, 9)
            k = input.decodeIntElement(descriptor, 10)
            l = input.decodeIntElement(descriptor, 11)
            m = input.decodeBooleanElement(descriptor, 12)
            n = input.decodeIntElement(descriptor, 13)
            o = input.decodeBooleanElement(descriptor, 14)
            p = input.decodeStringElement(descriptor, 15)
            r = input.decodeStringElement(descriptor, 16)
            s = input.decodeStringElement(descriptor, 17)
            t = input.decodeIntElement(descriptor, 18)
            u = input.decodeDoubleElement(descriptor, 19)
            w = input.decodeBooleanElement(descriptor, 20)
            x = input.decodeStringElement(descriptor, 21)
            y = input.decodeIntElement(descriptor, 22)
            z = input.decodeBooleanElement(descriptor, 23)
            aa = input.decodeBooleanElement(descriptor, 24)
            ab = input.decodeBooleanElement(descriptor, 25)
            ac = input.decodeSerializableElement(descriptor, 26, ItemListSerializer(String.serializer()))
            ad = input.decodeIntElement(descriptor, 27)
            ae = input.decodeIntElement(descriptor, 28)
            af = input.decodeIntElement(descriptor, 29)
            ag = input.decodeIntElement(descriptor, 30)
            ah = input.decodeIntElement(descriptor, 31)
            ai = input.decodeIntElement(descriptor, 32)
            // -1 sets all 32 bits of seen0 and 1 sets bit 0 of seen1, so every element is marked
            // as present.
            seen0 = -1
            seen1 = 1
        } else {
            // These starting values stay in place unless the element's index arrives in the loop.
            // An element missing from the input keeps 0, 0.0, false or null here, and its mask bit
            // stays clear.
            a = false
            c = 0
            e = 0
            f = false
            g = false
            h = 0.0
            i = 0
            l = 0
            m = false
            n = 0
            o = false
            t = 0
            u = 0.0
            w = false
            x = null
            j = null
            p = null
            r = null
            s = null
            d = null
            y = 0
            z = false
            aa = false
            ab = false
            ac = null
            b = null
            ad = 0
            ae = 0
            af = 0
            ag = 0
            ah = 0
            ai = 0
            k = 0
            // Indices can arrive in any order, and only those present in the input arrive at all.
            // The loop ends when the decoder returns DECODE_DONE.
            while (true) {
                // Any index outside 0..32 reaches the final branch and throws
                // UnknownFieldException, which aborts the whole decode.
                when (val elementIndex = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> {
                        break
                    }
                    0 -> {
                        // Element n sets bit 1 shl n in seen0. For example, reading elements 0, 2
                        // and 3 leaves seen0 at 1 + 4 + 8 = 13.
                        seen0 = seen0 or 1
                        a = input.decodeBooleanElement(descriptor, 0)
                    }
                    1 -> {
                        seen0 = seen0 or 2
                        // List elements pass the list decoded so far as the previous value, so a
                        // repeated index hands the earlier list back to the decoder.
                        b = input.decodeSerializableElement(descriptor, 1, ItemListSerializer(ConfigSerializer), b)
                    }
                    2 -> {
                        seen0 = seen0 or 4
                        c = input.decodeLongElement(descriptor, 2)
                    }
                    3 -> {
                        seen0 = seen0 or 8
                        d = input.decodeSerializableElement(descriptor, 3, ItemListSerializer(String.serializer()), d)
                    }
                    4 -> {
                        seen0 = seen0 or 16
                        e = input.decodeLongElement(descriptor, 4)
                    }
                    5 -> {
                        seen0 = seen0 or 32
                        f = input.decodeBooleanElement(descriptor, 5)
                    }
                    6 -> {
                        seen0 = seen0 or 64
                        g = input.decodeBooleanElement(descriptor, 6)
                    }
                    7 -> {
                        seen0 = seen0 or 128
                        h = input.decodeDoubleElement(descriptor, 7)
                    }
                    8 -> {
                        seen0 = seen0 or 256
                        i = input.decodeIntElement(descriptor, 8)
                    }
                    9 -> {
                        seen0 = seen0 or 512
                        j = input.decodeStringElement(descriptor, 9)
                    }
                    10 -> {
                        seen0 = seen0 or 1024
                        k = input.decodeIntElement(descriptor, 10)
                    }
                    11 -> {
                        seen0 = seen0 or 2048
                        l = input.decodeIntElement(descriptor, 11)
                    }
                    12 -> {
                        seen0 = seen0 or 4096
                        m = input.decodeBooleanElement(descriptor, 12)
                    }
                    13 -> {
                        seen0 = seen0 or 8192
                        n = input.decodeIntElement(descriptor, 13)
                    }
                    14 -> {
                        seen0 = seen0 or 16384
                        o = input.decodeBooleanElement(descriptor, 14)
                    }
                    15 -> {
                        // From here on the value is decoded before its bit is set. The resulting
                        // masks are the same either way.
                        p = input.decodeStringElement(descriptor, 15)
                        seen0 = seen0 or 32768
                    }
                    16 -> {
                        r = input.decodeStringElement(descriptor, 16)
                        seen0 = 65536 or seen0
                    }
                    17 -> {
                        s = input.decodeStringElement(descriptor, 17)
                        seen0 = 131072 or seen0
                    }
                    18 -> {
                        t = input.decodeIntElement(descriptor, 18)
                        seen0 = 262144 or seen0
                    }
                    19 -> {
                        u = input.decodeDoubleElement(descriptor, 19)
                        seen0 = 524288 or seen0
                    }
                    20 -> {
                        w = input.decodeBooleanElement(descriptor, 20)
                        seen0 = 1048576 or seen0
                    }
                    21 -> {
                        x = input.decodeStringElement(descriptor, 21)
                        seen0 = 2097152 or seen0
                    }
                    22 -> {
                        y = input.decodeIntElement(descriptor, 22)
                        seen0 = 4194304 or seen0
                    }
                    23 -> {
                        z = input.decodeBooleanElement(descriptor, 23)
                        seen0 = 8388608 or seen0
                    }
                    24 -> {
                        aa = input.decodeBooleanElement(descriptor, 24)
                        seen0 = 16777216 or seen0
                    }
                    25 -> {
                        ab = input.decodeBooleanElement(descriptor, 25)
                        seen0 = 33554432 or seen0
                    }
                    26 -> {
                        ac = input.decodeSerializableElement(descriptor, 26, ItemListSerializer(String.serializer()), ac)
                        seen0 = 67108864 or seen0
                    }
                    27 -> {
                        ad = input.decodeIntElement(descriptor, 27)
                        seen0 = 134217728 or seen0
                    }
                    28 -> {
                        ae = input.decodeIntElement(descriptor, 28)
                        seen0 = 268435456 or seen0
                    }
                    29 -> {
                        af = input.decodeIntElement(descriptor, 29)
                        seen0 = 536870912 or seen0
                    }
                    30 -> {
                        ag = input.decodeIntElement(descriptor, 30)
                        seen0 = 1073741824 or seen0
                    }
                    31 -> {
                        ah = input.decodeIntElement(descriptor, 31)
                        // Element 31 uses the sign bit, so its mask value is Int.MIN_VALUE (1 shl
                        // 31) and seen0 becomes negative once that element is seen.
                        seen0 = Int.MIN_VALUE or seen0
                    }
                    32 -> {
                        ai = input.decodeIntElement(descriptor, 32)
                        // Element 32 does not fit in a 32-bit mask, so it is tracked as bit 0 of
                        // seen1. For example, input holding only elements 31 and 32 ends with
                        // seen0 = Int.MIN_VALUE and seen1 = 1.
                        seen1 = seen1 or 1
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        // Both branches reach this call, so the structure is closed before the result is built,
        // whichever path the decoder took.
        input.endStructure(descriptor)
        // The two masks come first, then the 33 values in element order, then null as the last
        // argument. Swapping two values of the same type here would still compile but would mix up
        // the fields.
        return SdkConfig(seen0, seen1, a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, r, s, t, u, w, x, y, z, aa, ab, ac, ad, ae, af, ag, ah, ai, null)
    }

    override fun serialize(encoder: Encoder, value: SdkConfig) {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        // SdkConfig writes its own fields to output using this descriptor, so the indices it
        // writes must match the element order declared above.
        SdkConfig.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
