/*
 * Linear interpolation at x through (x0,y0) and (x1,y1); when x0 equals x1 it returns y0 instead
 * of dividing by zero.
 */
package org.elrotra.math;

public final class Interpolation {

    public static float interpolate(float x0, float y0, float x1, float y1, float x) {
        if (x0 == x1) {
            assert y0 == y1;
            return y0;
        }
        return y0 + ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 );
    }


}
