/*
 * Three fixed banner sizes; setAdSizes maps each to an AdFormat.
 */
package tech.jalvalor.core_sdk

/**
 * Banner sizes for CrackleMediationAdView: 320x50, 300x250 and 728x90.
 */
sealed class AdSize {
    object BANNER : AdSize()
    object RECTANGLE : AdSize()
    object LEADERBOARD : AdSize()
}
