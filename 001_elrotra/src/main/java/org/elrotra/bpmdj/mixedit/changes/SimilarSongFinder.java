/*
 * Queries transitions for a song, either by marker or by the song's index, and finds transitions
 * at the same position and source track whose duration and tempo lie within the tolerance below.
 * Each query seeks a key, then drains advance until it returns null.
 */
package org.elrotra.bpmdj.mixedit.changes;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.MixTransitionIndex;
import org.elrotra.bpmdj.mixedit.beatgraph.MixTransitionMarkerKey;
import org.elrotra.bpmdj.mixedit.beatgraph.MixTransitionPositionKey;
import org.elrotra.cache2.CacheStore;

public class SimilarSongFinder extends MixTransitionIndex {


	public SimilarSongFinder(CacheStore cache) {
		super(cache);
	}

	public ArrayList findByGroup(Song song) {
		MixTransitionMarkerKey key = new MixTransitionMarkerKey(groupComparator);
		key.marker.setValue(song);
		key.group = -1;
		key.seekFirst();
		ArrayList out = new ArrayList();
		Transition input;
		while ((input = (Transition) key.advance()) != null) {
			// Stops at the first transition whose marker differs, compared by identity.
			if (input.getMarker() != key.marker.getValue())
				break;
			out.add(input);
		}
		return out;
	}
	public ArrayList findAll(Song song) {
		MixTransitionMarkerKey key = new MixTransitionMarkerKey(groupComparator);
		key.marker.setIndex(song.index);
		key.group = -1;
		key.seekFirstBounded();
		ArrayList out = new ArrayList();
		Transition input;
		// Unlike findByGroup, every transition advance returns is kept.
		while ((input = (Transition) key.advance()) != null) {
			out.add(input);
		}
		return out;
	}

	/*
	 * Collects the transitions at the same position and track whose
	 * values lie within tolerance of the given one
	 */
	public void collectSimilar(Transition input, ArrayList similars) {
		MixTransitionPositionKey key = new MixTransitionPositionKey(orderComparator);
		key.position = input.getPosition();
		key.track = input.getFromTrack();
		key.seekFirstBounded();
		Transition output;
		while ((output = (Transition) key.advance()) != null) {
			if (output == input)
				continue;
			if (!isWithinTolerance(output.getDuration(), input.getDuration()))
				continue;
			if (!isWithinTolerance(output.getTempo(), input.getTempo()))
				continue;
			similars.add(output);
		}
	}

	/*
	 * There is a 6% tolerance
	 */
	private boolean isWithinTolerance(int a, int b) {
		// Computed in double: for b = 100 the range is 94.34 to 106, so 95 and 106 pass while 94
		// and 107 fail; b = 0 accepts only 0.
		return a >= b / 1.06 && a <= b * 1.06;
	}
}
