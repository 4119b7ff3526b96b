/*
 * Loss reasons for FullScreenAd's loss notices; its defaults use LostToHigherBid.
 */
package tech.jalvalor.core_sdk

enum class BidLossReason {
    LostToHigherBid
}
