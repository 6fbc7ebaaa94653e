/*
 * Static helpers over float and double arrays: sums, in-place scaling, normalizing to a target
 * total, maximum, median and copying. normalize is built from sum and scale, and median works on a
 * sorted copy so the caller's array keeps its order.
 */
package org.elrotra.math;

import java.util.Arrays;

public class ArrayStats {
    public static float sum(float[] in) {
        float sum = 0;
        for (float val : in) {
            sum += val;
        }
        return sum;
    }

    public static float sumRange(float[] in, int start, int end) {
        float sum = 0;
        for (int i = start; i < end; i++) {
            sum += in[i];
        }
        return sum;
    }

    /**
     * Adds in[start], in[start+stride], and so on while the index stays below end; start 1, stride
     * 3, end 8 adds indices 1, 4 and 7.
     */
    public static double sumStrided(double[] in, int start, int stride, int end) {
        double sum = 0.0;
        for (int i = start; i < end; i += stride) {
            sum += in[i];
        }
        return sum;
    }

    public static void scale(float[] data, float scale) {
        for (int i = 0; i < data.length; i++) {
            data[i] *= scale;
        }
    }

    public static void normalize(float[] data, float sum) {
        float currentSum = sum(data);
        // An all-zero total would divide by zero, so the data is left unchanged.
        if (currentSum == 0.0f) return;

        scale(data, sum / currentSum);
    }

    public static float max(float[] data) {
        if (data.length == 0) return Float.NaN;
        float max = data[0];
        for (int i = 1; i < data.length; i++) {
            final float val = data[i];
            if (val > max) {
                max = val;
            }
        }
        return max;
    }

    public static float median(float[] t, int size) {
        float[] tCopy = copy(t);
        Arrays.sort(tCopy, 0, size);
        int mid = size / 2;
        final boolean even = ( size & 1 ) == 0;
        if (even) {
            // An even size averages the two middle values: size 4 gives mid 2, averaging sorted
            // positions 1 and 2.
            return 0.5f * ( tCopy[mid] + tCopy[mid-1]);
        } else {
            return tCopy[mid];
        }
    }

    public static float[] copy(float[] data) {
        if (data == null) return null;
        int len = data.length;
        float[] result = new float[len];
        System.arraycopy(data, 0, result, 0, len);
        return result;
    }
}
