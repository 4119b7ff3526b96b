/*
 * Divides width by height and hands the quotient to the callback; for example, 16.0 and 9.0 give
 * about 1.778.
 */
package tech.jalvalor.mintegral;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RatioCalculator {
    public static void divide(double width, double height, Function1<? super Double, Unit> callback) {
        // This is double division, so a zero height yields infinity or NaN rather than an
        // exception.
        callback.invoke(width / height);
    }

}
