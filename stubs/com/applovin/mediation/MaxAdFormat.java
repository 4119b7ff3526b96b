// Stand-in for the AppLovin MAX SDK: the ad formats the Crackle MAX adapter compares against.
package com.applovin.mediation;

public final class MaxAdFormat {
    /**
     * These formats carry no label or size in this stub, unlike MAX, whose formats give both.
     */
    public static final MaxAdFormat BANNER = new MaxAdFormat();
    public static final MaxAdFormat MREC = new MaxAdFormat();
    public static final MaxAdFormat LEADER = new MaxAdFormat();
    public static final MaxAdFormat NATIVE = new MaxAdFormat();

    private MaxAdFormat() {
    }
}
