/*
 * Names where an ad source came from, with Max as the only choice, paired with an optional string.
 */
package tech.jalvalor.core_sdk.core

enum class MediationSource {
    Max
}

/**
 * What the hosting mediation told the SDK about one ad source.
 */
class MediationData(val source: MediationSource, val mediation: String?)
