/*
 * Reads SdkState afresh on each call, and an empty appId makes it return false.
 */
package tech.jalvalor.mintegral

/**
 * Init's poll ends once the publisher key that SdkInitCallback stores is in place.
 */
internal object TokenNotEmptyCheck : () -> Boolean {
    override fun invoke(): Boolean = SdkState.appId.isNotEmpty()
}
