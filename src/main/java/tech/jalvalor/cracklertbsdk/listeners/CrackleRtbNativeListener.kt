/*
 * Native ad events, the type of CrackleRtbNative's listener field.
 */
package tech.jalvalor.cracklertbsdk.listeners

interface CrackleRtbNativeListener {
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
}
