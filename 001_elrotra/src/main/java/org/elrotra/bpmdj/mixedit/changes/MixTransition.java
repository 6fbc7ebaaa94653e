/*
 * Holds one immutable mix-transition record taken from a MixTransitionBuilder, and converts it to
 * and from a field-numbered form through the overridden b() and a(output) and the static
 * parseField. Eight values (songGid1 to songGid4, samplesPerMeasure, beforeStartSamples,
 * afterStartSamples, transitionDurationMeasures) are required, and the constructor refuses to run
 * without them. Every other field except the eq and cues lists carries a has-flag that decides
 * whether toString, b() and a(output) include it. When reading, parseField is handed one tag at a
 * time and fills a builder, and build() then checks and freezes the values. b() and a(output) use
 * the same field numbers and the same has-conditions, so a field added to one must be added to the
 * other, to parseField and to the constructor.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Every field is final, so a built instance does not change except through the eq and cues Vectors
 * it shares with its builder.
 */
public final class MixTransition extends a.a.a.a.a_2 {
	/**
	 * Outside this package this is the only way to get a builder, because MixTransitionBuilder's
	 * constructor is package-private.
	 */
	public static MixTransitionBuilder newBuilder() {
		return new MixTransitionBuilder();
	}

	/**
	 * Checks the eight required has-flags together; if any is false it throws a.a.a.a.e, whose
	 * message lists each required field with its flag (for example "samplesPerMeasure:false"), so
	 * the missing one shows in the text. Optional values are copied with their flags, so an unset
	 * one keeps the builder's default of 0, 0.0, false or null.
	 */
	MixTransition(MixTransitionBuilder b) {
		if (b.hasSongGid1 && b.hasSongGid2 && b.hasSongGid3 && b.hasSongGid4 && b.hasSamplesPerMeasure && b.hasBeforeStartSamples && b.hasAfterStartSamples && b.hasTransitionDurationMeasures) {
			songGid1 = b.songGid1;
			songGid2 = b.songGid2;
			songGid3 = b.songGid3;
			songGid4 = b.songGid4;
			hasLastSeenMp3 = b.hasLastSeenMp3;
			lastSeenMp3 = b.lastSeenMp3;
			samplesPerMeasure = b.samplesPerMeasure;
			hasFlags = b.hasFlags;
			flags = b.flags;
			hasEnvelopes = b.hasEnvelopes;
			envelopes = b.envelopes;
			// eq and cues have no flag and are copied as the builder's Vector references, so
			// adding to the builder after build() also changes this message.
			eq = b.eq;
			hasReplayGain = b.hasReplayGain;
			replayGain = b.replayGain;
			beforeStartSamples = b.beforeStartSamples;
			afterStartSamples = b.afterStartSamples;
			transitionDurationMeasures = b.transitionDurationMeasures;
			hasTransitionType = b.hasTransitionType;
			transitionType = b.transitionType;
			hasStartOctPrev = b.hasStartOctPrev;
			startOctPrev = b.startOctPrev;
			hasStartOctNext = b.hasStartOctNext;
			startOctNext = b.startOctNext;
			hasStopOctPrev = b.hasStopOctPrev;
			stopOctPrev = b.stopOctPrev;
			hasStopOctNext = b.hasStopOctNext;
			stopOctNext = b.stopOctNext;
			hasBendPrev = b.hasBendPrev;
			bendPrev = b.bendPrev;
			hasBendNext = b.hasBendNext;
			bendNext = b.bendNext;
			hasColorTableIdx = b.hasColorTableIdx;
			colorTableIdx = b.colorTableIdx;
			cues = b.cues;
			hasSplit = b.hasSplit;
			split = b.split;
			hasPartials = b.hasPartials;
			partials = b.partials;
			hasTransitionEnvelope = b.hasTransitionEnvelope;
			transitionEnvelope = b.transitionEnvelope;
			hasTimeStretcher = b.hasTimeStretcher;
			timeStretcher = b.timeStretcher;
			hasPriority = b.hasPriority;
			priority = b.priority;
		} else {
			throw new a.a.a.a.e("Not all required fields were included (false = not included in message), " + " songGid1:" + b.hasSongGid1 + " songGid2:" + b.hasSongGid2 + " songGid3:" + b.hasSongGid3 + " songGid4:" + b.hasSongGid4 + " samplesPerMeasure:" + b.hasSamplesPerMeasure + " beforeStartSamples:" + b.hasBeforeStartSamples + " afterStartSamples:" + b.hasAfterStartSamples + " transitionDurationMeasures:" + b.hasTransitionDurationMeasures + "");
		}
	}

	/**
	 * Only four optional fields have a has-accessor; the other getters return the default when the
	 * field is unset, for example getFlags() gives 0 if setFlags was never called.
	 */
	public boolean hasLastSeenMp3() {
		return hasLastSeenMp3;
	}

	public boolean hasReplayGain() {
		return hasReplayGain;
	}

	public boolean hasColorTableIdx() {
		return hasColorTableIdx;
	}

	public boolean hasPriority() {
		return hasPriority;
	}

	public long getSongGid1() {
		return songGid1;
	}

	public long getSongGid2() {
		return songGid2;
	}

	public long getSongGid3() {
		return songGid3;
	}

	public long getSongGid4() {
		return songGid4;
	}

	/**
	 * Null when lastSeenMp3 was never set, since the builder's String field starts as null.
	 */
	public String getLastSeenMp3() {
		return lastSeenMp3;
	}

	public int getSamplesPerMeasure() {
		return samplesPerMeasure;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Null unless envelopes was set; when the input holds several field-9 blocks, parseField keeps
	 * only the last one.
	 */
	public PlaylistMessage getEnvelopes() {
		return envelopes;
	}

	public Vector getEq() {
		return eq;
	}

	public float getReplayGain() {
		return replayGain;
	}

	public int getBeforeStartSamples() {
		return beforeStartSamples;
	}

	public int getAfterStartSamples() {
		return afterStartSamples;
	}

	public float getTransitionDurationMeasures() {
		return transitionDurationMeasures;
	}

	public int getTransitionType() {
		return transitionType;
	}

	public double getStartOctPrev() {
		return startOctPrev;
	}

	public double getStartOctNext() {
		return startOctNext;
	}

	public double getStopOctPrev() {
		return stopOctPrev;
	}

	public double getStopOctNext() {
		return stopOctNext;
	}

	public double getBendPrev() {
		return bendPrev;
	}

	public double getBendNext() {
		return bendNext;
	}

	public int getColorTableIdx() {
		return colorTableIdx;
	}

	public Vector getCues() {
		return cues;
	}

	public boolean isSplit() {
		return split;
	}

	public boolean getPartials() {
		return partials;
	}

	public TimeSeries getTransitionEnvelope() {
		return transitionEnvelope;
	}

	public int getTimeStretcher() {
		return timeStretcher;
	}

	public double getPriority() {
		return priority;
	}

	/**
	 * Joins "name = value" pairs with a three-space separator inside ClassName(...), which leaves
	 * a trailing separator before the ')'. Required fields, eq and cues always appear, and each
	 * optional field appears only when its has-flag is set. For example, with only the required
	 * fields set to 1, the text starts "org.elrotra.bpmdj.mixedit.changes.MixTransition(songGid1 =
	 * 1   " and still contains "eq = []   " and "cues = []   ".
	 */
	public String toString() {
		String seq = "   ";
		String s = "";
		s = s + getClass().getName() + '(';
		s = s + "songGid1 = " + songGid1 + seq;
		s = s + "songGid2 = " + songGid2 + seq;
		s = s + "songGid3 = " + songGid3 + seq;
		s = s + "songGid4 = " + songGid4 + seq;
		if (hasLastSeenMp3) s = s + "lastSeenMp3 = " + lastSeenMp3 + seq;
		s = s + "samplesPerMeasure = " + samplesPerMeasure + seq;
		if (hasFlags) s = s + "flags = " + flags + seq;
		if (hasEnvelopes) s = s + "envelopes = " + envelopes + seq;
		s = s + "eq = " + eq + seq;
		if (hasReplayGain) s = s + "replayGain = " + replayGain + seq;
		s = s + "beforeStartSamples = " + beforeStartSamples + seq;
		s = s + "afterStartSamples = " + afterStartSamples + seq;
		s = s + "transitionDurationMeasures = " + transitionDurationMeasures + seq;
		if (hasTransitionType) s = s + "transitionType = " + transitionType + seq;
		if (hasStartOctPrev) s = s + "startOctPrev = " + startOctPrev + seq;
		if (hasStartOctNext) s = s + "startOctNext = " + startOctNext + seq;
		if (hasStopOctPrev) s = s + "stopOctPrev = " + stopOctPrev + seq;
		if (hasStopOctNext) s = s + "stopOctNext = " + stopOctNext + seq;
		if (hasBendPrev) s = s + "bendPrev = " + bendPrev + seq;
		if (hasBendNext) s = s + "bendNext = " + bendNext + seq;
		if (hasColorTableIdx) s = s + "colorTableIdx = " + colorTableIdx + seq;
		s = s + "cues = " + cues + seq;
		if (hasSplit) s = s + "split = " + split + seq;
		if (hasPartials) s = s + "partials = " + partials + seq;
		if (hasTransitionEnvelope) s = s + "transitionEnvelope = " + transitionEnvelope + seq;
		if (hasTimeStretcher) s = s + "timeStretcher = " + timeStretcher + seq;
		if (hasPriority) s = s + "priority = " + priority + seq;
		s = s + ')';
		return s;
	}

	/**
	 * Adds up the c_2 result for every field that a(output) writes, under the same field number.
	 * Required fields always count and optional ones count only when their has-flag is set. eq
	 * (24) and cues (11) count even when empty.
	 */
	@Override
	public int b() {
		int size = 0;
		size += c_2.a(1, songGid1);
		size += c_2.a(2, songGid2);
		size += c_2.a(3, songGid3);
		size += c_2.a(4, songGid4);
		{
			if (hasLastSeenMp3) {
				size += c_2.a(27, lastSeenMp3);
			}
		}
		size += c_2.a(5, samplesPerMeasure);
		{
			if (hasFlags) {
				size += c_2.a(23, flags);
			}
		}
		{
			// The extra 5 here, and the 8 used for cues, are passed to c_2 exactly as a(output)
			// passes them to output; the two calls must stay in step.
			size += c_2.a(24, 5, eq);
		}
		{
			if (hasReplayGain) {
				size += c_2.a(25, replayGain);
			}
		}
		size += c_2.a(6, beforeStartSamples);
		size += c_2.a(7, afterStartSamples);
		size += c_2.a(8, transitionDurationMeasures);
		{
			if (hasTransitionType) {
				size += c_2.a(10, transitionType);
			}
		}
		{
			if (hasStartOctPrev) {
				size += c_2.a(15, startOctPrev);
			}
		}
		{
			if (hasStartOctNext) {
				size += c_2.a(16, startOctNext);
			}
		}
		{
			if (hasStopOctPrev) {
				size += c_2.a(17, stopOctPrev);
			}
		}
		{
			if (hasStopOctNext) {
				size += c_2.a(18, stopOctNext);
			}
		}
		{
			if (hasBendPrev) {
				size += c_2.a(19, bendPrev);
			}
		}
		{
			if (hasBendNext) {
				size += c_2.a(20, bendNext);
			}
		}
		{
			if (hasColorTableIdx) {
				size += c_2.a(26, colorTableIdx);
			}
		}
		{
			if (hasSplit) {
				size += c_2.a(13, split);
			}
		}
		{
			if (hasPartials) {
				size += c_2.a(22, partials);
			}
		}
		{
			if (hasTimeStretcher) {
				size += c_2.a(14, timeStretcher);
			}
		}
		{
			if (hasPriority) {
				size += c_2.a(21, priority);
			}
		}
		// The nested fields are summed in a separate method, but they go into the same total.
		size += sizeOfNestedFields();
		return size;
	}

	/**
	 * Covers fields 9, 11 and 12. For envelopes and transitionEnvelope it first asks the nested
	 * message for its own b() and then hands that number to c_2.b with the field number, the same
	 * pair that a(output) gives to output.b before the nested write.
	 */
	private int sizeOfNestedFields() {
		int size = 0;
		{
			if (hasEnvelopes) {
				int size_envelopes = envelopes.b();
				size += c_2.b(9, size_envelopes);
			}
		}
		{
			size += c_2.a(11, 8, cues);
		}
		{
			if (hasTransitionEnvelope) {
				int size_transitionEnvelope = transitionEnvelope.b();
				size += c_2.b(12, size_transitionEnvelope);
			}
		}
		return size;
	}

	/**
	 * Writes the fields in a fixed order that is not numeric (27 follows 4, 23 follows 5, 9 sits
	 * between 23 and 24), each optional one under the same has-condition that b() uses.
	 */
	@Override
	public void a(a.a.a.a.c.a_2 output) throws UnsupportedEncodingException {
		output.a(1, songGid1);
		output.a(2, songGid2);
		output.a(3, songGid3);
		output.a(4, songGid4);
		{
			if (hasLastSeenMp3) {
				output.a(27, lastSeenMp3);
			}
		}
		output.a(5, samplesPerMeasure);
		{
			if (hasFlags) {
				output.a(23, flags);
			}
		}
		{
			if (hasEnvelopes) {
				// The nested message's b() value goes out under field 9 first, and then the
				// message writes its own fields to the same output.
				output.b(9, envelopes.b());
				envelopes.a(output);
			}
		}
		{
			output.a(24, 5, eq);
		}
		{
			if (hasReplayGain) {
				output.a(25, replayGain);
			}
		}
		output.a(6, beforeStartSamples);
		output.a(7, afterStartSamples);
		output.a(8, transitionDurationMeasures);
		{
			if (hasTransitionType) {
				output.a(10, transitionType);
			}
		}
		{
			if (hasStartOctPrev) {
				output.a(15, startOctPrev);
			}
		}
		{
			if (hasStartOctNext) {
				output.a(16, startOctNext);
			}
		}
		{
			if (hasStopOctPrev) {
				output.a(17, stopOctPrev);
			}
		}
		{
			if (hasStopOctNext) {
				output.a(18, stopOctNext);
			}
		}
		{
			if (hasBendPrev) {
				output.a(19, bendPrev);
			}
		}
		{
			if (hasBendNext) {
				output.a(20, bendNext);
			}
		}
		{
			if (hasColorTableIdx) {
				output.a(26, colorTableIdx);
			}
		}
		{
			output.a(11, 8, cues);
		}
		{
			if (hasSplit) {
				output.a(13, split);
			}
		}
		{
			if (hasPartials) {
				output.a(22, partials);
			}
		}
		{
			if (hasTransitionEnvelope) {
				output.b(12, transitionEnvelope.b());
				transitionEnvelope.a(output);
			}
		}
		{
			if (hasTimeStretcher) {
				output.a(14, timeStretcher);
			}
		}
		{
			if (hasPriority) {
				output.a(21, priority);
			}
		}
	}

	/**
	 * Used by the nested loops in parseField to take each next tag from a block's own reader.
	 */
	static int readTag(a.a.a.a.a.a_2 input) throws IOException {
		return input.a();
	}

	// Reads one field, selected by its field number; returns false for unknown numbers.
	static boolean parseField(a.a.a.a.a.a_2 input, MixTransitionBuilder builder, int tag) throws IOException {
		// Each scalar case calls one setter, so a repeated field number overwrites the earlier
		// value. Only eq (24) and cues (11) accumulate, through addEq and addCue.
		switch (tag) {
		case 1: {
			builder.setSongGid1(input.f(tag));
			return true;
		}
		case 2: {
			builder.setSongGid2(input.f(tag));
			return true;
		}
		case 3: {
			builder.setSongGid3(input.f(tag));
			return true;
		}
		case 4: {
			builder.setSongGid4(input.f(tag));
			return true;
		}
		case 5: {
			builder.setSamplesPerMeasure(input.a(tag));
			return true;
		}
		case 6: {
			builder.setBeforeStartSamples(input.a(tag));
			return true;
		}
		case 7: {
			builder.setAfterStartSamples(input.a(tag));
			return true;
		}
		case 8: {
			builder.setTransitionDurationMeasures(input.e(tag));
			return true;
		}
		case 9: {
			// Nested messages arrive as raw byte blocks, each parsed with its own reader
			Vector _cursor_envelopes = input.g(9);
			for (int _ix = 0; _ix < _cursor_envelopes.size(); _ix++) {
				byte[] b = (byte[]) _cursor_envelopes.elementAt(_ix);
				// Each block gets a new builder and its own reader, which share extensionRegistry.
				// setEnvelopes then replaces any earlier value, so with two blocks only the second
				// one is kept.
				PlaylistMessageBuilder b2 = PlaylistMessage.newBuilder();
				a.a.a.a.a.a_2 input2 = new a.a.a.a.a.a_2(b, extensionRegistry);
				int t = -1;
				boolean looping = true;
				// Keeps reading tags from this block until mergeField returns false for one.
				while (looping) {
					looping = PlaylistMessage.mergeField(input2, b2, readTag(input2));
				}
				builder.setEnvelopes(b2.build());
			}
			return true;
		}
		case 10: {
			builder.setTransitionType(input.a(tag));
			return true;
		}
		case 11: {
			Vector _cursor_cues = input.g(11);
			// Unlike envelopes, each block becomes a separate SpeedSample appended with addCue, so
			// three blocks give three cues in input order.
			for (int _ix = 0; _ix < _cursor_cues.size(); _ix++) {
				byte[] b = (byte[]) _cursor_cues.elementAt(_ix);
				SpeedSampleBuilder b2 = SpeedSample.newBuilder();
				a.a.a.a.a.a_2 input2 = new a.a.a.a.a.a_2(b, extensionRegistry);
				int t = -1;
				boolean looping = true;
				while (looping) {
					// For SpeedSample, parseUnknownField plays the part that mergeField plays for
					// PlaylistMessage: reading goes on while it returns true.
					looping = SpeedSample.parseUnknownField(input2, b2, readTag(input2));
				}
				builder.addCue(b2.build());
			}
			return true;
		}
		case 12: {
			// As with envelopes, setTransitionEnvelope keeps only the last of several blocks.
			Vector _cursor_transitionEnvelope = input.g(12);
			for (int _ix = 0; _ix < _cursor_transitionEnvelope.size(); _ix++) {
				byte[] b = (byte[]) _cursor_transitionEnvelope.elementAt(_ix);
				TimeSeriesBuilder b2 = TimeSeries.newBuilder();
				a.a.a.a.a.a_2 input2 = new a.a.a.a.a.a_2(b, extensionRegistry);
				int t = -1;
				boolean looping = true;
				while (looping) {
					looping = TimeSeries.parseUnknownField(input2, b2, readTag(input2));
				}
				builder.setTransitionEnvelope(b2.build());
			}
			return true;
		}
		case 13: {
			builder.setSplit(input.c(tag));
			return true;
		}
		case 14: {
			builder.setTimeStretcher(input.a(tag));
			return true;
		}
		case 15: {
			builder.setStartOctPrev(input.d(tag));
			return true;
		}
		case 16: {
			builder.setStartOctNext(input.d(tag));
			return true;
		}
		case 17: {
			builder.setStopOctPrev(input.d(tag));
			return true;
		}
		case 18: {
			builder.setStopOctNext(input.d(tag));
			return true;
		}
		case 19: {
			builder.setBendPrev(input.d(tag));
			return true;
		}
		case 20: {
			builder.setBendNext(input.d(tag));
			return true;
		}
		case 21: {
			builder.setPriority(input.d(tag));
			return true;
		}
		case 22: {
			builder.setPartials(input.c(tag));
			return true;
		}
		case 23: {
			builder.setFlags(input.a(tag));
			return true;
		}
		case 24: {
			// Appends one Float for each field-24 value, so eq keeps the input order.
			builder.addEq(input.e(tag));
			return true;
		}
		case 25: {
			builder.setReplayGain(input.e(tag));
			return true;
		}
		case 26: {
			builder.setColorTableIdx(input.a(tag));
			return true;
		}
		case 27: {
			builder.setLastSeenMp3(input.b(tag));
			return true;
		}
		}
		// Unknown field numbers reach this point; inside the nested loops this false also ends the
		// reading of the block.
		return false;
	}

	/**
	 * Static, so every nested reader created in parseField receives the same object.
	 */
	private static a.a.a.a.a.a.b extensionRegistry = a.a.a.a.a.a.a_2.a();
	/**
	 * The eight required values have no has-flag, because the constructor only runs once all eight
	 * were set.
	 */
	private final long songGid1;
	private final long songGid2;
	private final long songGid3;
	private final long songGid4;
	private final boolean hasLastSeenMp3;
	private final String lastSeenMp3;
	private final int samplesPerMeasure;
	private final boolean hasFlags;
	private final int flags;
	private final boolean hasEnvelopes;
	private final PlaylistMessage envelopes;
	private final Vector eq;
	private final boolean hasReplayGain;
	private final float replayGain;
	private final int beforeStartSamples;
	private final int afterStartSamples;
	private final float transitionDurationMeasures;
	private final boolean hasTransitionType;
	private final int transitionType;
	private final boolean hasStartOctPrev;
	private final double startOctPrev;
	private final boolean hasStartOctNext;
	private final double startOctNext;
	private final boolean hasStopOctPrev;
	private final double stopOctPrev;
	private final boolean hasStopOctNext;
	private final double stopOctNext;
	private final boolean hasBendPrev;
	private final double bendPrev;
	private final boolean hasBendNext;
	private final double bendNext;
	private final boolean hasColorTableIdx;
	private final int colorTableIdx;
	private final Vector cues;
	private final boolean hasSplit;
	private final boolean split;
	private final boolean hasPartials;
	private final boolean partials;
	private final boolean hasTransitionEnvelope;
	private final TimeSeries transitionEnvelope;
	private final boolean hasTimeStretcher;
	private final int timeStretcher;
	private final boolean hasPriority;
	private final double priority;
}
