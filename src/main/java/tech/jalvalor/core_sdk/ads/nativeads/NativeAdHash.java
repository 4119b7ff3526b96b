/*
 * Adds the string's hashCode to h, then multiplies; overflow wraps.
 */
package tech.jalvalor.core_sdk.ads.nativeads;

public abstract class NativeAdHash {
    public static int combineHash(String str, int h, int multiplier) {
        return (str.hashCode() + h) * multiplier;
    }
}
