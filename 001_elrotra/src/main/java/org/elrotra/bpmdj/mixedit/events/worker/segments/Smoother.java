package org.elrotra.bpmdj.mixedit.events.worker.segments;

import org.elrotra.a.b.SlidingMaxFilter;

public class Smoother {
	/**
	 * Computes a lower envelope of the data from sliding minimum and maximum windows of
	 * {@code beatLength} samples and straightens it by linear interpolation.
	 */
	public static float[] smooth(float[] data, float beatLength) {
		int k = (int) beatLength;
		int n = data.length;

		// This is the mean absolute step, the first measured from 0: {2, 4, 1} gives (2+2+3)/3 =
		// 2.33 and a threshold of 1.17.
		float d = 0, prev = 0, average;
		for (float an : data) {
			float del = an - prev;
			if (del < 0)
				d -= del;
			else
				d += del;
			prev = an;
		}

		average = n != 0 ? d / n : 0;

		float threshold = average / 2;

		float smooth[] = new float[n];
		float larger[] = new float[n];
		SlidingMaxFilter.slidingMin(data, smooth, k);
		SlidingMaxFilter.slidingMax(data, larger, k);

		for (int i = 0; i < n; i++) {
			float spread = larger[i] - smooth[i];
			float delta;
			// Flat windows get a half-width of threshold; elsewhere the band reaches to the nearer
			// of the window minimum and maximum.
			if (spread < threshold)
				delta = threshold;
			else
				delta = Math.min(Math.abs(data[i] - smooth[i]), Math.abs(data[i] - larger[i]));
			larger[i] = data[i] + delta;
			smooth[i] = Math.max(data[i] - delta, 0);
		}

		int start = 0;
		for (int i = 1; i < n; i++)
			if (smooth[i] == larger[i]) {
				refine(smooth, larger, start, i);
				start = i;
			}

		if (start > 0 && start != n - 1)
			refine(smooth, larger, start, n - 1);

		return smooth;
	}

	/**
	 * Replaces the values of smooth between start and i by a piecewise linear
	 * interpolation that stays between smooth and larger, splitting recursively at
	 * the point where the straight line deviates most.
	 */
	public static void refine(float[] smooth, float[] larger, int start, int i) {
		float ds = smooth[start];
		float di = smooth[i];
		int delta = i - start;

		if (delta == 1)
			return;
		// A single interior point takes its neighbours' midpoint, capped at larger[m], unless the
		// midpoint falls below its current value.
		if (delta == 2) {
			// maximize one point if required
			float avg = .5f * (ds + di);
			int m = start + 1;
			if (avg > larger[m]) {
				smooth[m] = larger[m];
			} else if (avg < smooth[m])
				;
			else {
				smooth[m] = avg;
			}
			return;
		}

		float step = (di - ds) / delta;
		float worst = 0;
		int azi = 0;
		float stride = ds;

		for (int k = start + 1; k < i; k++) {
			stride += step;
			float f = stride - larger[k];

			if (f > worst) {
				worst = f;
				// A negative index marks an overshoot of the upper bound; k is at least 1, so 0
				// still means no violation.
				azi = -k;
			}
			float s = smooth[k] - stride;
			if (s > worst) {
				worst = s;
				azi = k;
			}
		}

		if (azi != 0) {
			if (azi < 0) {
				azi = -azi;
				// The overshooting point is pinned to its upper bound before both halves are
				// refined.
				smooth[azi] = larger[azi];
			}

			refine(smooth, larger, start, azi);
			refine(smooth, larger, azi, i);
		} else {
			// fill in the straight line
			stride = ds;
			for (int k = start + 1; k < i; k++) {
				stride += step;
				smooth[k] = stride;
			}
		}
	}
}
