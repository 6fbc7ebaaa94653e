/*
 * Holds one immutable sample position with two optional speeds, one in front and one behind, built
 * only through SpeedSampleBuilder. The constructor copies the builder's values and throws
 * a.a.a.a.e when atSample was never set. Each optional speed carries a has flag, and those flags
 * decide whether toString, b and a include fields 2 and 3. Field 1 is always included.
 * parseUnknownField feeds tags 1 to 3 into a builder and returns false for any other tag.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

import java.io.IOException;

public final class SpeedSample extends a.a.a.a.a_2 {

	private static a.a.a.a.a.a.b extensionRegistry = a.a.a.a.a.a.a_2.a();

		public static SpeedSampleBuilder newBuilder() { return new SpeedSampleBuilder(); }

		SpeedSample(SpeedSampleBuilder builder) {
				if (builder.hasAtSample)
					this.atSample = builder.atSample;
				else
						throw new a.a.a.a.e("Not all required fields were included (false = not included in message), " + " atSample:" + builder.hasAtSample + "");
				this.speedInFront = builder.speedInFront;
				this.hasSpeedInFront = builder.hasSpeedInFront;
				this.speedBehind = builder.speedBehind;
				this.hasSpeedBehind = builder.hasSpeedBehind;
		}

		private final int atSample;
		public int getAtSample() { return atSample; }

		private final double speedInFront;
		public double getSpeedInFront() { return speedInFront; }

		private final boolean hasSpeedInFront;

		private final double speedBehind;
		public double getSpeedBehind() { return speedBehind; }

		private final boolean hasSpeedBehind;

		public String toString() {
				String tab = "   ";
				String answer = "" + getClass().getName() + "(";

				answer += "atSample = " + this.atSample + tab;
				if (hasSpeedInFront)
						answer += "speedInFront = " + this.speedInFront + tab;
				if (hasSpeedBehind)
						answer += "speedBehind = " + this.speedBehind + tab;

				return answer + ")";

		}

		/**
		 * Sums the c_2.a results for field 1 and, only when their has flags are set, fields 2 and
		 * 3, plus zero from getUnknownFieldsSize.
		 */
		@Override
		public int b() {
				int serialized = 0;

				serialized += c_2.a(1, this.atSample);
				if (hasSpeedInFront) {
						serialized += c_2.a(2, this.speedInFront);
				}
				if (hasSpeedBehind) {
						serialized += c_2.a(3, this.speedBehind);
				}

				serialized += getUnknownFieldsSize();
				return serialized;
		}

		private int getUnknownFieldsSize() {
				return 0;
		}

		@Override
		public void a(a.a.a.a.c.a_2 output) {
				output.a(1, this.atSample);
				if (hasSpeedInFront) {
						output.a(2, this.speedInFront);
				}
				if (hasSpeedBehind) {
						output.a(3, this.speedBehind);
				}
		}

		/**
		 * Returns true only when the tag was 1, 2 or 3 and its value was stored in the builder, so
		 * the caller can tell whether the tag was handled.
		 */
		static boolean parseUnknownField(a.a.a.a.a.a_2 input, SpeedSampleBuilder builder, int tag) throws IOException {
				switch (tag) {
						case 1:
								builder.setAtSample(input.a(tag));
								return true;

						case 2:
								builder.setSpeedInFront(input.d(tag));
								return true;

						case 3:
								builder.setSpeedBehind(input.d(tag));
								return true;
				}
				return false;
		}
}
