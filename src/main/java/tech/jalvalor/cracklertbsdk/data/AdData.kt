package tech.jalvalor.cracklertbsdk.data

/**
 * A loaded banner: cpm is per thousand impressions, width and height are in dp, markup is the
 * HTML that the banner shows, and the URLs are pinged on impression and click.
 */
data class AdData(
    val cpm: Double,
    val width: Int,
    val height: Int,
    val markup: String,
    val impressionUrl: String?,
    val clickUrl: String?
)
