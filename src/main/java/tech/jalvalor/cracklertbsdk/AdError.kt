package tech.jalvalor.cracklertbsdk

/**
 * Why a load failed: no fill, a network or a parse error. Adapters copy it into the core AdsError.
 */
data class AdError(val code: Int, val message: String)
