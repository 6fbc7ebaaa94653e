/*
 * Holds three parallel Vectors of times, x values and y values taken from a TimeSeriesBuilder. The
 * constructor stores the builder's Vector objects themselves, so adding through the same builder
 * after build also changes this instance. b sums c_2.a over fields 1 to 3, and a writes the same
 * three fields in that order, each with 2 as the second argument. parseUnknownField appends one
 * value per tag 1 to 3 to the matching builder list and returns false for other tags.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class TimeSeries extends a.a.a.a.a_2 {

	private static a.a.a.a.a.a.b extensionRegistry = a.a.a.a.a.a.a_2.a();

		public static TimeSeriesBuilder newBuilder() { return new TimeSeriesBuilder(); }

		TimeSeries(TimeSeriesBuilder builder) {
				this.times = builder.times;
				this.xValues = builder.xValues;
				this.yValues = builder.yValues;
		}

		private final Vector times;
		public Vector getTimes() { return times; }

		private final Vector xValues;
		public Vector getXValues() { return xValues; }

		private final Vector yValues;
		public Vector getYValues() { return yValues; }

		public String toString() {
				String tab = "   ";
				String answer = "" + getClass().getName() + "(";

				answer += "t = " + this.times + tab;
				answer += "x = " + this.xValues + tab;
				answer += "y = " + this.yValues + tab;

				return answer + ")";

		}

		@Override
		public int b() {
				int serialized = 0;

				serialized += c_2.a(1, 2, this.times);
				serialized += c_2.a(2, 2, this.xValues);
				serialized += c_2.a(3, 2, this.yValues);

				serialized += getUnknownFieldsSize();
				return serialized;
		}

		private int getUnknownFieldsSize() {
				return 0;
		}

		@Override
		public void a(a.a.a.a.c.a_2 output) throws UnsupportedEncodingException {
				output.a(1, 2, this.times);
				output.a(2, 2, this.xValues);
				output.a(3, 2, this.yValues);
		}

		static boolean parseUnknownField(a.a.a.a.a.a_2 input, TimeSeriesBuilder builder, int tag) throws IOException {
				switch (tag) {
						case 1:
								builder.addTime(input.a(tag));
								return true;

						case 2:
								builder.addXValue(input.a(tag));
								return true;

						case 3:
								builder.addYValue(input.a(tag));
								return true;
				}
				return false;
		}
}
