package tech.jalvalor.cracklertbsdk.data

/**
 * A loaded interstitial or rewarded ad: cpm per thousand impressions, the HTML markup, the URLs
 * pinged on impression and click, and the reward a rewarded ad grants.
 */
data class AdDataFullScreen(
    val cpm: Double,
    val markup: String,
    val impressionUrl: String?,
    val clickUrl: String?,
    val reward: CrackleReward
)
