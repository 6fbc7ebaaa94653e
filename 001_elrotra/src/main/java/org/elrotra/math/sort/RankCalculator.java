/*
 * Turns float values into tie-averaged ranks scaled into [0, 1]. computeRanks sorts a copy, gives
 * each run of equal values the mean of its sorted positions, divides by the top rank, then
 * binary-searches each input value in the sorted copy to write its rank at the same index.
 */
package org.elrotra.math.sort;

import java.util.Arrays;

public class RankCalculator {
    public static float[] ranks(float[] input) {
        float[] results = new float[input.length];
        computeRanks(input, results);
        return results;
    }

    public static void computeRanks(float[] input, float[] ranks) {
        if (input.length == 0) {
            return;
        }
        float[] ranksCopy = new float[input.length];
        float[] ranksCopy2 = new float[input.length];
        System.arraycopy(input, 0, ranksCopy, 0, ranksCopy.length);


        // Tie ranks
        Arrays.sort(ranksCopy);
        for (int i = 0; i < ranksCopy2.length; i++) {
            final float key = ranksCopy[i];
            assert(!Float.isNaN( key ));
            int dupes = 1;
            for (int j = i + 1; j < ranksCopy2.length; j++) {
                if (ranksCopy[j] == key) {
                    dupes++;
                } else {
                    break;
                }
            }
            int dupStart = i;
            // i jumps to the last index of the run of equal keys, so the loop's increment moves on
            // to the next distinct value.
            i = dupStart + dupes - 1;

            // Average position for group
            float avg = (float) (dupStart + i) / 2.0f;
            while (dupStart <= i) {
                ranksCopy2[dupStart++] = avg;
            }
        }

        float last = ranksCopy2[ranksCopy2.length - 1];
        // Dividing by the top rank maps the highest value to 1: in the example 3 becomes 1 and 1.5
        // becomes 0.5. A zero top rank, as with one element, leaves ranks unscaled.
        float rescale = ( last != 0.0f ) ? ( 1.0f / last ) : 1.0f;

        int ranksCursor = input.length - 1;
        final int inputLen = input.length;
        while (ranksCursor >= 0) {
            final double key = input[ranksCursor];
            final int index;
            int lower = 0;
            int higher = inputLen - 1;

            // Checking both ends first keeps the key strictly between ranksCopy[lower] and
            // ranksCopy[higher], so each probe lands inside the range and the search ends on a
            // match, since the key is one of the sorted values.
            if (ranksCopy[0] == key) {
                index = 0;
            } else if (ranksCopy[higher] == key) {
                index = higher;
            } else {
                while(true) {
                    int midpoint = (higher + lower) / 2;
                    double potentialMatch = ranksCopy[midpoint];
                    if (potentialMatch == key) {
                        index = midpoint;
                        break;
                    } else if (key < potentialMatch) {
                        higher = midpoint;
                    } else {
                        lower = midpoint;
                    }
                }
            }

            ranks[ranksCursor] = ranksCopy2[index] * rescale;
            ranksCursor--;
        }
    }
}
