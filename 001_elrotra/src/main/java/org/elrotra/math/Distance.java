/*
 * Euclidean distance between two points, computed by magnitude as sqrt(dx*dx + dy*dy).
 */
package org.elrotra.math;

public class Distance {
    public static double distance(double x1, double y1, double x2, double y2) {
        return magnitude(x2 - x1, y2 - y1);
    }

    public static double magnitude(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }
}
