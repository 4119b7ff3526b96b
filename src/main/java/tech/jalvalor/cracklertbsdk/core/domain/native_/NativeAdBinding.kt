package tech.jalvalor.cracklertbsdk.core.domain.native_

/**
 * Marks a class that binds a native ad to its views.
 */
interface NativeAdBinding
