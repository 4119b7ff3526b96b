// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Not an SDK type: the plumbing this stand-in's classes share. Answers come on the main looper; a
 * unit id fills when it is not empty; a bid token is good for the unit it was issued for.
 */
public final class StandIn {
    /** The message of every no-fill answer. */
    public static final String NO_FILL = "No fill";

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private StandIn() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean fills(String unitId) {
        return unitId != null && !unitId.isEmpty();
    }

    public static String issueToken(String unitId) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, unitId);
        return token;
    }

    public static boolean accepts(String unitId, String token) {
        return fills(unitId) && token != null && unitId.equals(TOKENS.get(token));
    }
}
