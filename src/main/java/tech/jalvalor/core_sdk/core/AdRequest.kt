/*
 * Holds one ad unit as the config delivers it, so the core can read it and ConfigSerializer can
 * write it back. Its 69 elements keep one order in three places: the primary constructor,
 * ConfigSerializer's constructor and elements(). Adding, removing or moving an element means
 * changing all three at the same index, or values land in the wrong slot. Element 16 arrives
 * untyped and is cast to Container<Position> without a check, so a wrong item type surfaces only
 * when lines are read.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * One Crackle ad unit of the app config ("…g2", read and written by ConfigSerializer). The core's
 * flow reads these elements:
 * - 0 ("a") [adUnitId]: the Crackle ad unit id;
 * - 1 ("b") [format]: the format code, e.g. "I", "R", "AO", "B", "N";
 * - 5 ("f") [floor]: the unit's price floor;
 * - 16 ("q") [lines]: the waterfall lines, one [Position] each.
 * The other elements, `eN` for element N, are only stored and written back.
 */
data class AdRequest(
    val adUnitId: String = "", val format: String? = null, val e2: String? = null, val e3: String? = null,
    val e4: String? = null, val floor: Double = 0.0, val e6: Double = 0.0, val e7: Container<String>? = null,
    val e8: Container<Int>? = null, val e9: Int = 0, val e10: Int = 0, val e11: Int = 0,
    val e12: Int = 0, val e13: String? = null, val e14: Int = 0, val e15: Int = 0,
    val lines: Container<Position>? = null, val e17: Int = 0, val e18: Int = 0, val e19: Int = 0,
    val e20: Boolean = false, val e21: Int = 0, val e22: Boolean = false, val e23: String? = null,
    val e24: Int = 0, val e25: Int = 0, val e26: Int = 0, val e27: Int = 0,
    val e28: Int = 0, val e29: Int = 0, val e30: String? = null, val e31: Int = 0,
    val e32: String? = null, val e33: Int = 0, val e34: String? = null, val e35: Int = 0,
    val e36: Container<Int>? = null, val e37: Container<Double>? = null, val e38: String? = null, val e39: Int = 0,
    val e40: String? = null, val e41: Long = 0, val e42: String? = null, val e43: Int = 0,
    val e44: Int = 0, val e45: String? = null, val e46: Int = 0, val e47: Int = 0,
    val e48: Int = 0, val e49: Int = 0, val e50: Double = 0.0, val e51: Double = 0.0,
    val e52: Double = 0.0, val e53: Double = 0.0, val e54: Double = 0.0, val e55: Double = 0.0,
    val e56: Boolean = false, val e57: Double = 0.0, val e58: String? = null, val e59: String? = null,
    val e60: String? = null, val e61: String? = null, val e62: String? = null, val e63: String? = null,
    val e64: String? = null, val e65: String? = null, val e66: String? = null, val e67: String? = null,
    val e68: String? = null,
) {
    /**
     * ConfigSerializer's constructor. An absent element arrives as its serializer's starting value
     * (0, 0.0, false or null), which is its default here, so only [adUnitId] needs its null mapped.
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    constructor(
        seen0: Int, seen1: Int, seen2: Int,
        e0: String?, e1: String?, e2: String?, e3: String?, e4: String?, e5: Double, e6: Double, e7: Container<String>?,
        e8: Container<Int>?, e9: Int, e10: Int, e11: Int, e12: Int, e13: String?, e14: Int, e15: Int,
        e16: Container<*>?, e17: Int, e18: Int, e19: Int, e20: Boolean, e21: Int, e22: Boolean, e23: String?,
        e24: Int, e25: Int, e26: Int, e27: Int, e28: Int, e29: Int, e30: String?, e31: Int,
        e32: String?, e33: Int, e34: String?, e35: Int, e36: Container<Int>?, e37: Container<Double>?, e38: String?, e39: Int,
        e40: String?, e41: Long, e42: String?, e43: Int, e44: Int, e45: String?, e46: Int, e47: Int,
        e48: Int, e49: Int, e50: Double, e51: Double, e52: Double, e53: Double, e54: Double, e55: Double,
        e56: Boolean, e57: Double, e58: String?, e59: String?, e60: String?, e61: String?, e62: String?, e63: String?,
        e64: String?, e65: String?, e66: String?, e67: String?, e68: String?,
        marker: Any?,
    ) : this(
        e0 ?: "", e1, e2, e3, e4, e5, e6, e7, e8, e9, e10, e11,
        e12, e13, e14, e15, e16 as Container<Position>?, e17, e18, e19, e20, e21, e22, e23,
        e24, e25, e26, e27, e28, e29, e30, e31, e32, e33, e34, e35,
        e36, e37, e38, e39, e40, e41, e42, e43, e44, e45, e46, e47,
        e48, e49, e50, e51, e52, e53, e54, e55, e56, e57, e58, e59,
        e60, e61, e62, e63, e64, e65, e66, e67, e68,
    )

    /** The 69 elements in descriptor order. */
    private fun elements() = listOf(
        adUnitId, format, e2, e3, e4, floor, e6, e7, e8, e9, e10, e11,
        e12, e13, e14, e15, lines, e17, e18, e19, e20, e21, e22, e23,
        e24, e25, e26, e27, e28, e29, e30, e31, e32, e33, e34, e35,
        e36, e37, e38, e39, e40, e41, e42, e43, e44, e45, e46, e47,
        e48, e49, e50, e51, e52, e53, e54, e55, e56, e57, e58, e59,
        e60, e61, e62, e63, e64, e65, e66, e67, e68,
    )

    // ConfigSerializer calls into this companion for writing. The seen masks and marker given to
    // the secondary constructor are never read, so absence is judged by value alone, and an
    // element sent as 0, false or null reads the same as one left out.
    companion object {
        // Computed once from an all-default AdRequest, so index N holds element N's default: for
        // example, index 5 (floor) is 0.0 and index 16 (lines) is null.
        private val DEFAULTS = AdRequest().elements()

        // Writes all elements through ConfigSerializer's child serializers in descriptor order,
        // handing writeElements the instance's values and DEFAULTS side by side.
        @JvmStatic
        fun `write$Self`(self: AdRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, ConfigSerializer.childSerializers(), self.elements(), DEFAULTS)
    }
}
