/*
 * Carries a block of the config that the core never reads, kept only so it can be written back as
 * received. Both directions follow one fixed element order, shared by the primary constructor, the
 * decoding constructor and the list in write$Self. Decoding checks the seen mask before unwrapping
 * any value, so a gap raises MissingFieldException rather than a NullPointerException. e1 is cast
 * to List<ConfigItem> without a check, so a wrong item type shows only when an item is read.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * A payload of 28 required elements named "0"…"27" ("…o1", read and written by
 * AppConfigPayloadSerializer): [e1] is a list of [ConfigItem], every other `eN` (element N) a
 * String. They are only stored and written back.
 */
data class AppConfigPayload(
    val e0: String, val e1: List<ConfigItem>, val e2: String, val e3: String, val e4: String, val e5: String,
    val e6: String, val e7: String, val e8: String, val e9: String, val e10: String, val e11: String,
    val e12: String, val e13: String, val e14: String, val e15: String, val e16: String, val e17: String,
    val e18: String, val e19: String, val e20: String, val e21: String, val e22: String, val e23: String,
    val e24: String, val e25: String, val e26: String, val e27: String,
) {
    /**
     * AppConfigPayloadSerializer's constructor. Every element is required: unless all 28 bits of
     * [seen] are set, it throws MissingFieldException naming the missing ones.
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    constructor(
        seen: Int, e0: String?, e1: List<*>?, e2: String?, e3: String?, e4: String?, e5: String?,
        e6: String?, e7: String?, e8: String?, e9: String?, e10: String?, e11: String?,
        e12: String?, e13: String?, e14: String?, e15: String?, e16: String?, e17: String?,
        e18: String?, e19: String?, e20: String?, e21: String?, e22: String?, e23: String?,
        e24: String?, e25: String?, e26: String?, e27: String?, marker: Any?,
    ) : this(
        e0.also { if (seen != ALL) throwMissingFieldException(seen, ALL, AppConfigPayloadSerializer.descriptor) }!!,
        e1 as List<ConfigItem>, e2!!, e3!!, e4!!, e5!!, e6!!, e7!!, e8!!, e9!!, e10!!, e11!!, e12!!, e13!!, e14!!,
        e15!!, e16!!, e17!!, e18!!, e19!!, e20!!, e21!!, e22!!, e23!!, e24!!, e25!!, e26!!, e27!!,
    )

    /**
     * Example: with element 3 missing, seen is ALL with bit 3 cleared, so seen != ALL and the
     * decoding constructor throws before any element is unwrapped.
     */
    companion object {
        /** The mask with all 28 elements seen. */
        private const val ALL = 0xFFFFFFF

        @JvmStatic
        fun `write$Self`(self: AppConfigPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) = with(self) {
            // null takes the place of AdRequest's default row, since no element here has a
            // default.
            writeElements(
                output, serialDesc, AppConfigPayloadSerializer.childSerializers(), listOf(
                    e0, e1, e2, e3, e4, e5, e6, e7, e8, e9, e10, e11, e12, e13,
                    e14, e15, e16, e17, e18, e19, e20, e21, e22, e23, e24, e25, e26, e27,
                ), null
            )
        }
    }
}
