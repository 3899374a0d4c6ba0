/*
 * Holds three fixed durations in milliseconds as public constants; the class cannot be
 * instantiated.
 */
package com.solnorel.zianutilities.neoforge.gacha;

public final class GachaTiming {
    public static final long SPIN_MILLIS = 3_400L;
    public static final long REEL_MILLIS = 5_300L;
    public static final long DELIVERY_MILLIS = 6_300L;

    private GachaTiming() {
    }
}
