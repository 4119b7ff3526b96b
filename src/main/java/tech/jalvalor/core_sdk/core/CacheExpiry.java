package tech.jalvalor.core_sdk.core;

public abstract class CacheExpiry {
    public static final AdListener2 nonExpired(AdListener2 adListener2) {
        if (adListener2 == null) {
            return null;
        }
        // Only an expiry strictly before now is dropped, so an entry expiring this exact
        // millisecond is still returned.
        if (adListener2.expiry < System.currentTimeMillis()) {
            adListener2 = null;
        }
        return adListener2;
    }
}
