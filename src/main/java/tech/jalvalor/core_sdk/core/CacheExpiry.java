/*
 * Returns the cached ad only while its epoch-millisecond expiry has not passed; otherwise returns
 * null.
 */
package tech.jalvalor.core_sdk.core;

public abstract class CacheExpiry {
    public static final CachedAd nonExpired(CachedAd cachedAd) {
        if (cachedAd == null) {
            return null;
        }
        if (cachedAd.expiry < System.currentTimeMillis()) {
            cachedAd = null;
        }
        return cachedAd;
    }
}
