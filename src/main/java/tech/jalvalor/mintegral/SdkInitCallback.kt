/*
 * A poll callback whose only effect is writing two SdkState fields, which TokenNotEmptyCheck later
 * reads.
 */
package tech.jalvalor.mintegral

import android.content.Context

/**
 * One tick of init's poll: counts the attempt and stores the publisher key (the app's package,
 * the id the SDK's config is kept under) that init failure reports name as pubKey.
 */
internal class SdkInitCallback(private val context: Context) : (Int) -> Unit {
    override fun invoke(attempt: Int) {
        // Each tick replaces this value instead of adding to it, so it holds the latest attempt
        // number.
        SdkState.retryCount = attempt
        SdkState.appId = context.packageName
    }
}
