// Stand-in for the AppLovin MAX SDK: the errors an adapter reports to the host.
package com.applovin.mediation.adapter;

/**
 * In this stub, code and message show only through toString, unlike MAX, whose error offers
 * getters for them.
 */
public class MaxAdapterError {
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No fill");
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-1, "Invalid configuration");
    public static final MaxAdapterError MISSING_ACTIVITY = new MaxAdapterError(-2, "Missing activity");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(-3, "Ad display failed");

    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError(" + code + ", " + message + ")";
    }
}
