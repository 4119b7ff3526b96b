package tech.jalvalor.core_sdk

/**
 * A loaded ad's eCPM (per thousand impressions) and, for banners, its size in dp.
 */
class CrackleAd(val eCpm: Double, var width: Int = 0, var height: Int = 0)
