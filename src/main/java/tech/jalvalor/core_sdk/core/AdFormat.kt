/*
 * Objects compare by identity, as in cached.format == AdFormat.N; class formats are new instances
 * each time, so they are told apart by code.
 */
package tech.jalvalor.core_sdk.core

/**
 * An ad format. `code` keys the per-format bid floors and names a waterfall line's kind.
 * B, U, LB, LU, AB, AU, CB and CU carry a size or an ad-network parameter `p`; the others are
 * plain objects.
 */
sealed class AdFormat(val code: String) {
    object I : AdFormat("I")
    object R : AdFormat("R")
    object RI : AdFormat("RI")
    object AO : AdFormat("AO")
    /**
     * A full-screen native ad; AdDisplay.show replaces its code with the unit's own format code.
     */
    object N : AdFormat("N")
    object RB : AdFormat("RB")
    object RU : AdFormat("RU")
    object LeB : AdFormat("LeB")
    object LeU : AdFormat("LeU")
    class B(val p: String = "") : AdFormat("B")
    class U(val p: String = "") : AdFormat("U")
    class LB(val p: String) : AdFormat("LB")
    class LU(val p: String) : AdFormat("LU")
    class AB(val p: String, val w: Int, val t: String) : AdFormat("AB")
    class AU(val p: String, val w: Int, val t: String) : AdFormat("AU")
    class CB(val w: Int, val h: Int) : AdFormat("CB")
    class CU(val w: Int, val h: Int) : AdFormat("CU")
}
