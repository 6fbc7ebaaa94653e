/*
 * Models one overlap between a left clip and a right clip of a mix, keeping its placement and fade
 * settings in a Transition record and deriving beat geometry, a fade curve and rendered preview
 * buffers from it. Edit methods change the record through its setters, and computeGeometry turns
 * the record's positions into offset, startPos, beats and fraction, which renderInto and the cache
 * checks then use. The curve lives in a WaveRenderer that is seeded from the record's stored
 * arrays, from a linear ramp or from the spectral difference of both files, and is written back by
 * applyRenderer. onChanged raises id so that buffers stamped with an older id count as stale. On
 * restore, placement first reuses a similar stored transition, then asks the planner, then falls
 * back to fixed preferences.
 */
package org.elrotra.bpmdj.mixedit.playback2;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.beatgraph.IndexArrays;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.playlist.action.ProgressTask;
import org.elrotra.bpmdj.mixedit.analysis4.LayoutException;
import org.elrotra.bpmdj.mixedit.analysis4.SongCollection;
import org.elrotra.bpmdj.mixedit.analysis4.TransitionPlanner;
import org.elrotra.bpmdj.mixedit.render.AnalysisCache;
import org.elrotra.bpmdj.mixedit.render.RenderBuffer;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.a.b.Track;
import org.elrotra.lock.LockHelper;

/**
 * A transition is an overlap between {@link #leftSide} and {@link #rightSide}.
 * It is represented by a number of parameters:
 *
 * <pre>
 * +------+       \ /       +------+
 * |      |                 |      |
 * |  a   |        \        |  b   |
 * |      |                 |      |
 * +------+         \       +------+
 *  ^    ^           |\            ^
 *  |    |           |  \          |
 *  |    |start      |    \        |end
 *  |    |           |      \      |
 *  |    +-----------+        \    |
 *  | startFade       \          \ |
 *  |                   \          |
 *                        \        |
 *                         \       |
 *                          \      |
 *                           \     |
 *                            \    |
 *                             \   |
 *                              \  |
 *                               \ |
 *                                \|
 *                                 |endFade
 *                                 v
 * </pre>
 */
public final class Crossfade extends Segment implements Mixable
{

	/**
	 * Backing record that placement and fade state are read from and written to: type is the
	 * crossfade's position in the left clip, fromCue its position in the right clip, gain the
	 * ratio returned by getRatio, pitch the lock flag and priority the tempo lock.
	 */
	public Transition track;

	/**
	 * The clips before and after the overlap; getSide(true) returns leftSide.
	 */
	public Clip leftSide, rightSide;
	/**
	 * Where in the right part the cross fade starts
	 */
	public int offset;
	/**
	 * Where in the left part the cross fade starts
	 */
	public int startPos;
	/**
	 * Sub-unit offset from where the crossfade really starts, in 1/2^16's
	 */
	public int fraction;

	public boolean flagFirst = false;
	boolean flagDirty = false; // if true, flags involve segment boundaries
	public boolean flagReady = false;
	/**
	 * Static, so every crossfade shares these four; updateBoundaries overwrites them only while
	 * flagDirty is set, and the last call wins.
	 */
	public static int sharedStart;
	public static int sharedEnd;
	public static Boundary sharedPrev;
	public static Boundary sharedNext;
	/**
	 * Mirror of the record's priority, set by updateLocked and setTempoLocked.
	 */
	public boolean tempoLocked;
	/** Raised on every change; buffers rendered under an older id are stale */
	private int id;
	/**
	 * Null means no custom curve, in which case renderInto mixes with a straight ratio instead of
	 * the curve's level.
	 */
	public WaveRenderer renderer;
	/**
	 * Both channels exist before the constructor reads them, and pushToTrack writes them back into
	 * the record.
	 */
	public final Channel startFade;
	public final Channel endFade;
	/**
	 * Overlay buffers; acquireCache hands out the secondary before the primary, and releasePrimary
	 * and releaseSecondary dispose them.
	 */
	private RenderBuffer primaryCache;
	private RenderBuffer secondaryCache;

	/**
	 * Lock state is stored as pitch 1 or 0, and the record is written only when the requested
	 * state differs from the current one.
	 */
	public void setLocked(boolean locked)
	{
		if (locked == (track.getPitch() != 0))
			return;
		track.setPitch(locked ? 1 : 0);
	}

	public boolean isLocked()
	{
		return track.getPitch() != 0;
	}

	public float getRatio()
	{
		return track.getGain();
	}

	public void setFlags(boolean first, boolean dirty, boolean ready)
	{
		this.flagFirst   = first;
		this.flagDirty   = dirty;
		this.flagReady   = ready;
	}

	public void clearFlags()
	{
		flagFirst   = false;
		flagDirty   = false;
		flagReady   = false;
	}

	@Override
	public boolean isReady()
	{
		return flagReady;
	}

	/**
	 * Creates the cross fade from source specifications.
	 * 
	 */
	public Crossfade(MixController controller, Transition track)
	{
		// Order matters: the channels must exist before updateLocked reads them, values are pushed
		// back only when a read returns true, and the renderer is then seeded from the record's
		// stored effect arrays.
		super(controller);
		this.startFade = new Channel(this, true);
		this.endFade = new Channel(this, false);
		this.track = track;
		if (this.updateLocked())
			pushToTrack();
		initRenderer();
	}

	/**
	 * Update the start and end fade
	 */
	public boolean updateLocked()
	{
		boolean result = false;
		// The non-short-circuit |= makes sure the end channel is read even when the start channel
		// already reported true.
		result |= this.startFade.readFrom(track);
		result |= this.endFade.readFrom(track);
		tempoLocked = this.track.getPriority() != 0;
		return result;
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}

	/**
	 * Quantizes the start of this crossfade with respect to the
	 * left side.
	 * 
	 * @param offset
	 *            the offset to quantize
	 * @return the quantized value
	 */
	public int quantizeLeft(int offset)
	{
		// The crossfade start's phase within one left beat is taken modulo the beat length, so a
		// start before startOffset still gives a phase inside the beat, and offset is scaled by
		// that phase over the length.
		int length = leftSide.getLength();
		return AudioMath.scaleRatio(
				offset,
				AudioMath.positiveModulo(track.getType() - leftSide.startOffset, length),
				length);
	}

	/**
	 * Quantizes the start of this crossfade with respect to the
	 * right side.
	 * 
	 * @param offset
	 *            the offset to quantize
	 * @return the quantized value
	 */
	public int quantizeRight(int offset)
	{
		int length = rightSide.getLength();
		return AudioMath.scaleRatio(
				offset,
				AudioMath.positiveModulo((int) (track.getFromCue() + length * getRatio() - this.offset), length),
				length);
	}

	/**
	 * Regenerate the location, size and offset of a cross fade from its
	 * markers.
	 * 
	 * Makes use of the positions of the markers of the left and rights sides.
	 */
	public void computeGeometry()
	{
		// Locked: the phase is measured in left beats and reapplied to the right beat grid, and
		// the span is counted in right beats. Example: type minus startOffset 1100, left length
		// 400 gives leftOffset 2.75 and rest 0.75; with right length 500 and fromCue 10000, offset
		// is 9625; with ratio 4 the end is 12000, so beats = 1 + (2375 - 1) / 500 = 5, a ceiling
		// division; fraction = 0.75 × 16 × 65536 = 786432, in the same units as renderInto's
		// zonePos.
		if (isLocked())
		{
			float leftOffset = (track.getType() - leftSide.startOffset) / (float) leftSide.getLength();
			float rest = (float) (leftOffset - Math.floor(leftOffset));
			offset = (int) (track.getFromCue() - rightSide.getLength() * rest);
			// The point just past the left clip's last whole beat.
			startPos = leftSide.startOffset + leftSide.getLength() * leftSide.beats;
			// The long casts keep the sum from overflowing before the division.
			beats = 1 + (-1 + (int) ((long) track.getFromCue() + (long) (rightSide.getLength() * getRatio())) - offset)
					/ rightSide.getLength();
			fraction = (int) (rest * 16 * 65536);
		}
		else
		{
			// Unlocked: the phase stays on the left grid and beats counts left beats from startPos
			// to the crossfade's left end.
			int leftLength = leftSide.getLength();
			int startInLeft = AudioMath.positiveModulo(track.getType() - leftSide.startOffset, leftLength);
			offset = track.getFromCue() - AudioMath.scaleRatio(rightSide.getLength(), startInLeft, leftLength);
			startPos = leftSide.startOffset + leftSide.getLength() * leftSide.beats;
			beats = 1 + (-1 + (int) ((long) track.getType() + (long) (leftSide.getLength() * getRatio())) - startPos)
					/ leftSide.getLength();
			fraction = AudioMath.scaleRatio(0x10 * 0x10000, startInLeft, leftLength);
		}
	}

	/**
	 * delta is in beats; both positions move by delta beats of their own side while the ratio
	 * shrinks by delta, so the end on each side stays put.
	 */
	public void moveBy(float delta)
	{
		if (delta < 0)
		{
			// we cannot move past the start of the left side
			float max = (leftSide.startOffset + leftSide.getLength() - track.getType())
					/ leftSide.getLength();
			if (delta < max)
			{
				delta = max;
			}
		}
		else
		{
			// now we cannot move further than the length of the right side
			float maxRatio = Math.max(getRatio() - 1, 0);
			if (delta > maxRatio)
			{
				delta = maxRatio;
			}
		}
		if (delta == 0)
			return;

		track.set((int) (track.getType() + delta * leftSide.getLength()),
				(int) (track.getFromCue() + delta * rightSide.getLength()), getRatio() - delta);
	}

	/**
	 * Moves only the start, with the same lower clamp as moveBy and no upper clamp.
	 */
	public void moveLeftBy(float delta)
	{
		if (delta < 0)
		{
			// we cannot move past the start of the left side
			int max = (leftSide.startOffset + leftSide.getLength() - track.getType())
					/ leftSide.getLength();
			if (delta < max)
			{
				delta = max;
			}
		}
		if (delta == 0)
			return;

		track.shiftStart((int) (delta * leftSide.getLength()));
	}

	/**
	 * The clamped delta lets the ratio shrink to no less than 1 and grow by at most one less than
	 * the right clip's beat count.
	 */
	public void trimLeft(float delta)
	{
		if (delta < 0)
		{
			int max = 1 - (int) getRatio();
			if (delta < max)
			{
				delta = max;
			}
		}
		else
		{
			int max = rightSide.beats - 1;
			if (max < delta)
			{
				delta = max;
			}
		}
		if (delta == 0)
			return;

		track.extendDuration(delta);
	}

	/**
	 * A negative delta is limited to one less than the right clip's beat count; the right position
	 * then shifts by delta right beats in the opposite direction.
	 */
	public void trimRight(float delta)
	{
		if (delta < 0)
		{
			int max = -(rightSide.beats - 1);
			if (delta < max)
			{
				delta = max;
			}
		}
		if (delta == 0)
			return;

		track.shiftPosition((int) (-delta * rightSide.getLength()));
	}

	/**
	 * Refresh the size and location of this transition with respect to the left
	 * and right sides beat correction
	 */
	@Override
	public void refresh()
	{
		// Both sides are refreshed before the boundaries are read from their listeners.
		leftSide.refresh();
		rightSide.refresh();
		updateBoundaries();
	}

	public void updateBoundaries()
	{
		if (!flagDirty)
			return;
		// super.offset is Segment's field, not the offset field of this class that shadows it.
		sharedStart = super.offset;
		sharedEnd = super.offset + beats;
		if (this.leftSide.sortedListeners.size() > 0)
			sharedPrev = (Boundary) this.leftSide.sortedListeners.last();
		else
			sharedPrev = null;
		if (this.rightSide.sortedListeners.size() > 0)
			sharedNext = (Boundary) this.rightSide.sortedListeners.first();
		else
			sharedNext = null;
	}

	@Override
	public Segment getRightSegment()
	{
		return rightSide;
	}

	@Override
	public Segment getLeftSegment()
	{
		return leftSide;
	}

	@Override
	public String toString()
	{
		return leftSide.toString() + " -> " + rightSide.toString();
	}

	public void reset()
	{
		// Without a renderer renderInto falls back to the straight ratio; onChanged then marks
		// existing buffers stale.
		this.renderer = null;
		onChanged();
	}

	public void setRange(int startD, int endD)
	{
		int startPos = 0;
		// The point spans the full target range from 0 to 1 << 21.
		int endPos = 1 << 21;
		renderer.addPoint(startD, endD, startPos, endPos);
	}

	private void ensureRenderer()
	{
		if (this.renderer != null)
			return;
		// A freshly created renderer immediately gets the linear ramp, so callers never see an
		// empty curve.
		this.renderer = new WaveRenderer(0, 16384);
		this.renderer.owner = this;
		this.renderRamp();
	}

	public int[][] getRendererData()
	{
		if (renderer == null)
			return null;
		// Null tells setRendererData and callers that no custom curve exists.
		return renderer.getData(false);
	}

	public void setRendererData(int[][] data)
	{
		if (data == null)
		{
			this.renderer = null;
		}
		else
		{
			ensureRenderer();
			// The three arrays are passed in the order getData returned them.
			this.renderer.setData(data[0], data[1], data[2]);
		}
		onChanged();
	}

	/**
	 * Shapes the fade curve from the difference in spectral energy between both sides.
	 */
	public boolean renderTransition()
	{

		// Either missing analysis aborts with false before the renderer is touched.
		IntBuffer from = AnalysisCache.analyse(this.leftSide.current.file, leftSide.isLooping(), false).samples;
		if (from == null)
			return false;
		IntBuffer to = AnalysisCache.analyse(this.rightSide.current.file, leftSide.isLooping(), false).samples;
		if (to == null)
			return false;
		ensureRenderer();
		this.renderer.begin();
		int startD = track.getType();
		int endD = track.getFromCue();
		int startPos = getPixelX();
		int endPos = getPixelY();
		// Start and end positions are scaled down by 256 to get indices into the analysis buffers.
		int fromSamplesPerUnit = (int) (startD * (1 / 256f));
		int endSamplesPerUnit = (int) (endD * (1 / 256f));
		int startSamplesPerUnit = (int) (startPos * (1 / 256f));
		int endSamplesPerUnit2 = (int) (endPos * (1 / 256f));
		// 32 curve points per beat of the crossfade.
		int count = (int) (32 * getRatio());
		int[] ourStart = new int[count];
		int[] ourEnd = new int[count];
		
		if(this.isLocked())
		{
			int correctedStartSamplesPerUnit  = (int)(startD * (1 / 256f));
			int correctedEndSamplesPerUnit = (int)(endD * (1 / 256f));
			accumulatePeaks(from, correctedStartSamplesPerUnit, startSamplesPerUnit, ourStart, 0, count);
			accumulatePeaks(to, correctedEndSamplesPerUnit, endSamplesPerUnit2, ourEnd, 0, count);
		}
		else
		{
			accumulatePeaks(from, fromSamplesPerUnit, startSamplesPerUnit, ourStart, 0, count);
			accumulatePeaks(to, endSamplesPerUnit, endSamplesPerUnit2, ourEnd, 0, count);
		}
		int[] ourResult = new int[count];
		// Positive where the right side is louder than the left at the same point.
		for (int i = 0; i < count; i++)
		{
			ourResult[i] = ourEnd[i] - ourStart[i];
		}
		// The differences are passed to Track.rescale with 0 and 32768.
		Track.rescale(ourResult, 0, 32768);
		for (int i = 0; i < count; i++)
		{
			// The first half is weighted by a ramp rising to 1 and the second half by one falling
			// back toward 0, on top of a base rising from 0 toward 0x8000. Example, count 64: i =
			// 16 keeps half its value; i = 48 keeps half as well and adds 16384.
			if (i < count / 2)
			{
				ourResult[i] = ourResult[i] * 2 * i / count;
			}
			else
			{
				int add = 0x10000 * (i - count / 2) / count;
				ourResult[i] = ourResult[i] * (count - i) * 2 / count + add;
			}
		}
		for (int i = 0; i < count; i++)
		{
			// Each point sits at i × 32768, so 32 points fill one beat of 16 << 16.
			int thisDeltaSamplesPerUnit = i * 16 * 0x10000 / 32;
			renderer.addPoint(thisDeltaSamplesPerUnit, ourResult[i], 0, 0);
		}
		renderer.finish();
		return true;
	}

	public int getPixelX()
	{
		// End of the crossfade in left-clip coordinates, counted in right beats when locked and
		// left beats otherwise.
		if (this.isLocked())
			return (int) (track.getType() + (getRatio() * rightSide.getLength()));
		else
			return (int) (track.getType() + (getRatio() * leftSide.getLength()));
	}

	public int getPixelY()
	{
		// End of the crossfade in right-clip coordinates.
		return (int) (track.getFromCue() + (getRatio() * rightSide.getLength()));
	}

	public void resetRenderer()
	{
		// begin is called without finish.
		ensureRenderer();
		renderer.begin();
	}

	public void renderRamp()
	{
		renderer.begin();
		// 16 points per beat, each at i << 16, with the level rising linearly. Example: beats 2
		// gives 32 points with levels from 0 up to 31744, just under 0x8000.
		int krank = beats * 16;
		for (int i = 0; i < krank; i++)
		{
			int graphEnd = i << 16;
			int graphEndPos = (i << 15) / krank;
			int graphStart = 0;
			int graphStartPos = 0;
			renderer.addPoint(graphEnd, graphEndPos, graphStart, graphStartPos);
		}
		renderer.finish();
	}

	public void prepareRenderer()
	{
		this.ensureRenderer();
	}

	public void finishRenderer()
	{
		renderer.finish();
	}

	/**
	 * Walks sample indices from visibleOffset up to value and maps each one proportionally onto a
	 * result slot; indices outside the buffer count as 0. Example: visibleOffset 100, value 164,
	 * width 32 gives two samples per slot. Nothing runs when value is not above visibleOffset, so
	 * the division never sees zero.
	 */
	private void accumulatePeaks(IntBuffer from, final int visibleOffset, int value, int[] result, int startOffset,
			int width)
	{
		int offsetWidth = width - startOffset;
		for (int y = visibleOffset; y < value; y++)
		{
			int resultY = startOffset + (y - visibleOffset) * offsetWidth / (value - visibleOffset);
			int colour = y < 0 ? 0 : y >= from.limit() ? 0 : from.get(y);
			int r = (colour & 0xFF0000) >> 16;
			int g = (colour & 0x00FF00) >> 8;
			int b = (colour & 0x0000FF);
			// The three 8-bit channels of the packed colour are summed into one energy value, and
			// each slot keeps its maximum.
			r = g + b + r;

			if (r > result[resultY])
				result[resultY] = r;
		}
	}

	private void initRenderer()
	{
		IndexArrays arrays = this.track.getEffect();
		// Without stored arrays the renderer stays null until ensureRenderer or setRendererData
		// creates one.
		if (arrays == null)
			return;
		this.renderer = new WaveRenderer(arrays, 0, 16384);
		this.renderer.owner = this;
	}

	public void applyRenderer()
	{
		// Like the fade setters, the record update happens between LockHelper.releaseSharedLock
		// and LockHelper.startTiming.
		LockHelper.releaseSharedLock();
		if (this.renderer == null)
			this.track.setEffect(null);
		else
		{
			IndexArrays result = new IndexArrays();
			this.renderer.writeTo(result, false);
			this.track.setEffect(result);
		}
		LockHelper.startTiming();
	}

	@Override
	public void onChanged()
	{
		notifyChange();
	}

	void notifyChange()
	{
		// isCacheStale compares each buffer's ownerId with this counter, so raising it invalidates
		// every buffer rendered before.
		this.id++;
		owner.stopPlayback();
	}

	public Channel getFade(boolean start)
	{
		return start ? startFade : endFade;
	}

	public Crossfade getNextCrossfade()
	{
		return this.rightSide.next;
	}

	public SongCollection snapshot()
	{
		// Captures the left position, right position and ratio that applyState writes back.
		return new SongCollection(track.getType(), track.getFromCue(), getRatio());
	}

	public void restoreState(SongCollection map)
	{

		// Without saved state, reuse of a similar transition is tried first and the planner only
		// when none fits; caches are cleared after either path.
		if (map == null)
		{
			if (!tryAutoPlace())
				placeOptimally();
		}
		else
		{
			applyState(map);
		}
		clearCaches();
	}

	private void applyState(SongCollection map)
	{
		this.track.set(map.x, map.y, map.score);
	}

	ArrayList collectOverlapping()
	{
		ArrayList crossfades = new ArrayList();
		// Raw lists holding Transition records; transitions that start before the left limit or
		// end past the right limit are dropped.
		Transition.manager.collectSimilar(track, crossfades);
		int minStart = computeLeftLimit();
		int maxEnd = computeRightLimit();
		Iterator it = crossfades.iterator();
		while (it.hasNext())
		{
			Transition otherTrack = (Transition) it.next();
			int otherEnd = (int) (otherTrack.getFromCue() + otherTrack.getGain() * rightSide.getLength());
			if (otherTrack.getType() < minStart)
			{
				it.remove();
			}
			else if (otherEnd > maxEnd)
			{
				it.remove();
			}
		}
		return crossfades;
	}

	/**
	 * The previous crossfade's fromCue lies in this left clip, so its end plus two beats is the
	 * earliest start. Example: fromCue 8000, gain 4, length 500 gives 10000 + 1000 = 11000;
	 * without a previous crossfade it is 2 × length.
	 */
	private int computeLeftLimit()
	{
		int leftLimit = 0;
		int leftLength = leftSide.getLength();
		Crossfade leftCrossfade = leftSide.previous;
		if (leftCrossfade != null)
		{
			Transition otherTrack = leftCrossfade.track;
			leftLimit = (int) (otherTrack.getFromCue() + otherTrack.getGain() * leftLength);
		}
		leftLimit += 2 * leftLength;
		return leftLimit;
	}

	/**
	 * The next crossfade's start minus two right beats; without a next crossfade it is
	 * Integer.MAX_VALUE minus two beats, which cannot overflow.
	 */
	private int computeRightLimit()
	{
		int rightLimit = Integer.MAX_VALUE;
		int rightLength = rightSide.getLength();
		Crossfade rightCrossfade = rightSide.next;
		if (rightCrossfade != null)
			rightLimit = rightCrossfade.track.getType();
		rightLimit -= rightLength * 2;
		return rightLimit;
	}

	private boolean tryAutoPlace()
	{
		ArrayList overlaps = collectOverlapping();
		if (!overlaps.isEmpty())
		{
			Transition best = pickBest(overlaps);
			if (best == null)
			{
				return false;
			}
			else
			{
				// After copying, updateLocked reloads the channels and the tempo lock from the
				// copied record.
				this.track.copyFrom(best);
				updateLocked();
				if (best.belongsTo(this.track.getMarker()))
				{
					best.release();
				}
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	private Transition pickBest(ArrayList overlaps)
	{

		// first pass pick own, second pass pick best foreign
		for (int pass = 0; pass < 2; pass++)
		{
			Transition best = null;
			for (Iterator iterator = overlaps.iterator(); iterator.hasNext();)
			{
				Transition otherTrack = (Transition) iterator.next();
				if (pass == 0 && !otherTrack.belongsTo(this.track.getMarker()))
					continue;
				if (best != null && !(otherTrack.getCrossfade() > best.getCrossfade()))
					continue;
				best = otherTrack;
			}
			if (best != null)
			{
				return best;
			}
		}
		return null;
	}

	/**
	 * The start is the later of the left limit and a preferred point, and the right end is the
	 * earlier of the right limit and a preferred point; a ratio of 0 is replaced by 32 before it
	 * is used to set the right position back from that end.
	 */
	private void fallbackPlace()
	{
		int left = computeLeftLimit();

		int leftPref = leftSide.current == null ? 10584000 : (int) (0.75 * leftSide.current.tempo);
		if (leftPref > left)
			left = leftPref;
		if (getRatio() == 0)
			track.setGain(32);
		int rightLimit = computeRightLimit();
		int rightPref = (int) (rightSide.current == null ? 2646000.0 : rightSide.current.tempo * 0.25);
		if (rightPref < rightLimit)
			rightLimit = rightPref;
		// where the right end lies, so where to put the right
		int where = (int) (rightLimit - getRatio() * rightSide.getLength());

		track.setType(left);
		track.setFromCue(where);
	}

	private void placeOptimally()
	{
		TransitionPlanner planner;
		try
		{
			// A LayoutException from the planner sends placement to fallbackPlace instead.
			planner = new TransitionPlanner(this);
		}
		catch (LayoutException ex)
		{
			fallbackPlace();
			return;
		}

		// first make sure all sides have the same length
		int ratio = Math.max(planner.first.getPeriod(), planner.second.getPeriod());
		track.setGain((float) ratio);
		int minLimit = computeLeftLimit();
		// first check whether there is any song left of us
		if (leftSide.current != null)
		{
			int leftLimit = (int) (0.75 * leftSide.current.tempo);
			if (leftLimit > minLimit)
			{
				minLimit = leftLimit;
			}
		}
		int maxLimit = computeRightLimit();
		if (rightSide.current != null)
		{
			int rightLimit = (int) (0.25 * rightSide.current.tempo);
			if (rightLimit < maxLimit)
			{
				maxLimit = rightLimit;
			}
		}
		// The planner picks positions between the two limits; only x and y of its result are used.
		SongCollection map = planner.alignAt(minLimit, maxLimit);
		track.setType(map.x);
		track.setFromCue(map.y);
	}

	public void setMixLength(int length)
	{
		this.track.setGroup(length);
	}

	public void syncFromSides()
	{
		// Copies each side's group id and beat length into the record.
		this.track.setPosition(this.leftSide.source.groupId);
		this.track.setLength(this.leftSide.getLength());
		this.track.setFromTrack(this.rightSide.source.groupId);
		this.track.setToTrack(this.rightSide.getLength());
	}

	public void ensureScale()
	{
		// A zero crossfade value is raised to 1; every fade setter calls this.
		if (this.track.getCrossfade() == 0d)
			this.track.setCrossfade(1);
	}

	public void setTempoLocked(boolean locked)
	{
		this.tempoLocked = locked;
		this.track.setPriority(this.tempoLocked ? 1 : 0);
	}

	public void pushToTrack()
	{
		this.track.setPair(startFade.packFlags(),
				endFade.packFlags());
		// The channel values go back to the fields Channel.readFrom reads them from.
		this.track.setFadeIn(startFade.low);
		this.track.setFadeOut(endFade.low);
		this.track.setBpm(startFade.high);
		this.track.setCrossfade(endFade.high);
		this.track.setStartTime(startFade.ratio);
		this.track.setEndTime(endFade.ratio);
	}

	/**
	 * Change the volume mode of a channel (start or end).
	 */
	public void setVolume(boolean start, int mode)
	{
		LockHelper.releaseSharedLock();
		if (start)
		{
			startFade.setMode(mode);
		}
		else
		{
			endFade.setMode(mode);
		}
		ensureScale();
		LockHelper.startTiming();
	}

	/**
	 * Change the filter strength of a channel (start or end).
	 */
	public void setFadeCurve(boolean start, int strength)
	{
		LockHelper.releaseSharedLock();
		if (start)
		{
			startFade.setExtraBits(strength);
		}
		else
		{
			endFade.setExtraBits(strength);
		}
		ensureScale();
		LockHelper.startTiming();
	}

	public void setFadeParams(boolean start, boolean lowCut, boolean highCut, boolean direction)
	{
		LockHelper.releaseSharedLock();
		if (start)
		{
			startFade.setFlags(lowCut, highCut, direction);
		}
		else
		{
			endFade.setFlags(lowCut, highCut, direction);
		}
		ensureScale();
		LockHelper.startTiming();
	}

	public void setFadeParamsD(boolean start, double lowCut, double highCut, double direction)
	{
		LockHelper.releaseSharedLock();
		if (start)
		{
			startFade.setRange(lowCut, highCut, direction);
		}
		else
		{
			endFade.setRange(lowCut, highCut, direction);
		}
		ensureScale();
		LockHelper.startTiming();
	}

	/**
	 * Render the cross fade part into a buffer.
	 */
	public void renderInto(RenderBuffer buffer)
	{

		// prepare the buffer
		int arrayWidth = buffer.width;
		int arrayHeight = buffer.height;
		int stride = PaletteProvider.settings.plane;
		int windowStartUnit = buffer.count;

		// determine the height of this window
		int size = (int) Math.max(arrayWidth / 256, arrayHeight / 256);
		// A detail of -1 means no cap. Example: width 44100 gives 172 values per row unless detail
		// is smaller.
		if (buffer.detail != -1 && size >= buffer.detail)
		{
			size = buffer.detail;
		}
		// prepare a couple of constants that we will need later
		int[] left = new int[size];
		int[] right = new int[size];
		int xsize = buffer.count;
		boolean flipped = PaletteProvider.settings.flipped;
		// Each side's analysis is loaded before the row loop and released after it.
		leftSide.renderer.loadAnalysis(leftSide.isLooping(), flipped);
		rightSide.renderer.loadAnalysis(rightSide.isLooping(), flipped);
		buffer.begin(windowStartUnit, size);
		Level drainLevel = this.renderer == null ? null : this.renderer.getLevel();
		// One row per beat, filled from the last row to the first.
		for (int i = xsize - 1; i >= 0; i--)
		{
			int startL;
			int startR;
			int endL;
			int endR;

			// first, find the frames of both sides for this row
			if (buffer.layout != 0)
			{
				startL = buffer.srcOffset + i * arrayHeight;
				startR = buffer.dstOffset + i * arrayHeight;
				endL = startL + arrayHeight;
				endR = startR + arrayHeight;
			}
			else
			{
				startL = buffer.srcOffset + i * arrayWidth;
				startR = buffer.dstOffset + i * arrayHeight;
				endL = startL + arrayWidth;
				endR = startR + arrayHeight;
			}

			// render both sides
			leftSide.renderer.render(startL, endL, left, stride);
			rightSide.renderer.render(startR, endR, right, stride);

			// now, do the actual cross fade and write it back into the row
			int zonePos = (i * 16 << 16) - fraction;
			// Without a curve the ratio grows linearly. Example: ratio 4 gives 128, and at beat 4
			// xPos is 4194304, so the ratio reaches 32768 = 0x8000 exactly at the crossfade's end.
			int amountOfPixelsInZone = (int) (32 * getRatio()); // exactly how many pixels do we have in each zone

			for (int x = 0; x < size; x++)
			{
				int rl = left[x];
				int rr = right[x];
				int rl_R = (rl & 0xff0000) >> 16;
				int rr_R = (rr & 0xff0000) >> 16;
				int rl_G = (rl & 0x00ff00) >> 8;
				int rr_G = (rr & 0x00ff00) >> 8;
				int rl_B = (rl & 0x0000ff);
				int rr_B = (rr & 0x0000ff);

				// find the position
				int xPos = zonePos + (x * 16 << 16) / size;

				// the mix ratio at this position
				int ratio;
				if (drainLevel == null)
				{
					if (amountOfPixelsInZone == 0)
						ratio = 0;
					else
						ratio = xPos / amountOfPixelsInZone;
				}
				else
				{
					drainLevel.seek(xPos);
					ratio = drainLevel.value;
				}

				// write the result
				int r, g, b;

				// find the scaling to be used
				int scaleFrom, scaleTo;
				// Outside 0 to 0x8000 the output is purely one side; inside, each channel's mode
				// shapes its weight.
				if (ratio < 0)
				{
					scaleFrom = 0;
					scaleTo = 0x8000;
				}
				else if (ratio >= 0x8000)
				{
					scaleFrom = 0x8000;
					scaleTo = 0;
				}
				else
				{
					scaleFrom = endFade.scaleForMode(ratio);
					scaleTo = startFade.scaleForMode(0x8000 - ratio);
				}

				// Weights are 15-bit fixed point, so the shift brings them back to 8-bit channels,
				// and the clamps below catch sums above 255.
				r = (rl_R * scaleTo + rr_R * scaleFrom) >> 15;
				g = (rl_G * scaleTo + rr_G * scaleFrom) >> 15;
				b = (rl_B * scaleTo + rr_B * scaleFrom) >> 15;

				if (r > 0xff)
					r = 0xff;
				if (g > 0xff)
					g = 0xff;
				if (b > 0xff)
					b = 0xff;
				// The left array is reused as the output row.
				left[x] = (0xff000000) | (r << 16) | (g << 8) | b;
			}
			buffer.writeRow(left, i, size);
		}
		leftSide.renderer.clearSource();
		rightSide.renderer.clearSource();
		buffer.finish();
	}

	void clearCaches()
	{
		// Dropping both buffer references forces updateCache and isDirty to rebuild.
		this.releaseSecondary();
		this.secondaryBuffer = null;
		this.primaryBuffer = null;
	}

	private boolean isCacheStale(RenderBuffer otherBuffer)
	{
		int otherStartPos = otherBuffer.srcOffset;
		int otherOffset = otherBuffer.dstOffset;
		int otherLengthUnits = otherBuffer.count;
		int otherKind = otherBuffer.kind;
		int otherLeftLength = otherBuffer.width;
		int otherQuality = otherBuffer.quality;
		int otherDetail = otherBuffer.detail;
		// The buffer's layout field holds the lock flag it was rendered with.
		int otherLocked = otherBuffer.layout;

		if (otherBuffer.ownerId != this.id)
			return true;
		if (otherStartPos != this.startPos)
			return true;
		if (otherOffset != this.offset)
			return true;
		if (otherLengthUnits != this.beats)
			return true;
		if (otherKind != PaletteProvider.settings.renderKind)
			return true;
		if (otherLeftLength != this.leftSide.getLength())
			return true;
		if (otherQuality != RenderBuffer.DEFAULT_QUALITY)
			return true;
		if (otherDetail != RenderBuffer.DEFAULT_DETAIL)
			return true;
		if (this.track.getPitch() != otherLocked)
			return true;
		// Right beat length matters only when locked, because only then does renderInto step rows
		// by it.
		if (this.isLocked() && otherBuffer.height != rightSide.getLength())
			return true;
		return false;
	}

	@Override
	public boolean isDirty()
	{
		return this.secondaryBuffer == null || this.isCacheStale(this.secondaryBuffer);
	}

	/**
	 * Brings the rendered buffers up to date
	 */
	@Override
	public void prepare()
	{
		updateCache();
	}

	@Override
	public void updateCache()
	{
		// don't need any buffer
		if (beats == 0)
			return;

		// generate the primary buffer if needed
		if (this.primaryBuffer == null || this.primaryBuffer.detail != RenderBuffer.DEFAULT_DETAIL || this.isCacheStale(this.primaryBuffer))
		{

			RenderBuffer buffer = new RenderBuffer(this); // for final render
			buffer.kind = PaletteProvider.settings.renderKind;
			buffer.srcOffset = startPos;
			buffer.dstOffset = offset;
			buffer.count = beats;
			buffer.width = leftSide.getLength();
			buffer.height = rightSide.getLength();
			buffer.layout = track.getPitch();
			buffer.detail = RenderBuffer.DEFAULT_DETAIL;
			buffer.quality = RenderBuffer.DEFAULT_QUALITY;
			buffer.ownerId = this.id;
			// The new buffer is rendered before the old primary is released, and releasePrimary
			// also disposes primaryCache, so prepareOverlay below rebuilds the overlay.
			this.renderInto(buffer);
			releasePrimary();
			primaryBuffer = buffer;
		}

		// generate the overlay buffer if needed
		this.prepareOverlay();
	}

	public void prepareOverlay()
	{
		// buildOverlay returns null when the existing buffer is still current, and then nothing is
		// replaced.
		if (primaryCache == null || this.primaryCache.detail != RenderBuffer.DEFAULT_DETAIL)
		{
			RenderBuffer buffer = buildOverlay(this.primaryCache, rightSide.getLength(), leftSide.current);
			if (buffer != null)
			{
				buffer.quality = RenderBuffer.DEFAULT_QUALITY;
				buffer.detail = RenderBuffer.DEFAULT_DETAIL;
				leftSide.renderBlock(buffer);
				primaryCache = buffer;
			}
		}
	}

	public void prepareSecondary()
	{
		RenderBuffer buffer = buildOverlay(this.secondaryCache, rightSide.getLength(), leftSide.current);
		if (buffer != null)
		{
			buffer.quality = RenderBuffer.DEFAULT_QUALITY;
			buffer.detail = RenderBuffer.DEFAULT_DETAIL;
			leftSide.renderBlock(buffer);
			secondaryCache = buffer;
		}
	}

	/**
	 * Synchronized with the release methods; every buffer handed out has its refCount raised.
	 */
	public synchronized RenderBuffer acquireCache()
	{
		if (this.secondaryCache != null)
		{
			this.secondaryCache.refCount++;
			return this.secondaryCache;
		}
		if (this.primaryCache != null)
		{
			this.primaryCache.refCount++;
			return this.primaryCache;
		}
		return null;
	}

	private RenderBuffer buildOverlay(RenderBuffer otherBuffer, int rightSideLength, EntryInfo leftSideCurrent)
	{
		int wantedCount;
		// Example: tempo 2000000 and right length 22050 give 3 + 90 = 93 rows; no left entry gives
		// 0.
		if (leftSideCurrent == null)
			wantedCount = 0;
		else
			wantedCount = 3 + leftSideCurrent.tempo / rightSideLength;

		// the previous buffer is still up to date
		if (otherBuffer != null && otherBuffer.ownerId == this.id && otherBuffer.srcOffset == -rightSideLength
				&& otherBuffer.count == wantedCount && otherBuffer.kind == PaletteProvider.settings.renderKind
				&& otherBuffer.width == rightSideLength)
		{
			return null;
		}

		// build previous overlapping buffer
		RenderBuffer buffer = new RenderBuffer(this);
		buffer.srcOffset = -rightSideLength;
		buffer.count = wantedCount;
		buffer.width = rightSideLength;
		return buffer;
	}

	@Override
	public synchronized void releaseSecondary()
	{
		// The superclass releases its own buffer first; then this class's overlay is disposed.
		super.releaseSecondary();
		if (secondaryCache != null)
		{
			secondaryCache.dispose();
			secondaryCache = null;
		}
	}

	@Override
	public synchronized void releasePrimary()
	{
		super.releasePrimary();
		if (primaryCache != null)
		{
			primaryCache.dispose();
			primaryCache = null;
		}
	}

	@Override
	public void invalidate()
	{
		if (beats == 0)
			return;
		// Same parameters as updateCache's primary buffer, but rendered immediately and stored as
		// the secondary buffer.
		RenderBuffer buffer = new RenderBuffer(this); // for final render
		buffer.kind = PaletteProvider.settings.renderKind;
		buffer.srcOffset = startPos;
		buffer.dstOffset = offset;
		buffer.count = beats;
		buffer.ownerId = this.id;
		buffer.width = leftSide.getLength();
		buffer.height = rightSide.getLength();
		buffer.layout = track.getPitch();
		buffer.detail = RenderBuffer.DEFAULT_DETAIL;
		buffer.quality = RenderBuffer.DEFAULT_QUALITY;
		renderInto(buffer);
		releaseSecondary();
		this.secondaryBuffer = buffer;
		// Only locked crossfades also get their secondary overlay rebuilt.
		if (isLocked())
			prepareSecondary();
	}

	public int getStartPos()
	{
		return this.startPos;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public void setTempoLockAction(boolean lock)
	{
		ProgressTask task = ProgressTask.create(this, String.format(
				lock ? S.action_tempo_lock : S.action_tempo_unlock, this.toString()));
		LockHelper.releaseSharedLock();
		// The owner receives the inverse of lock.
		this.owner.setTransitionFlag(this, !lock);
		ensureScale();
		LockHelper.startTiming();
		task.endRecording();
	}

	public void automix()
	{
		try
		{
			// A LayoutException from the planner or computeOffset is swallowed, and no task is
			// created when the planner fails.
			TransitionPlanner plan = new TransitionPlanner(this);
			float pitch = plan.computeOffset();
			ProgressTask task = ProgressTask.create(this, String.format(S.action_automix, this.toString()));
			// The owner gets the planner's offset negated.
			owner.setPitch(this, -pitch);
			task.endRecording();
		}
		catch (LayoutException ex)
		{
		}
	}

	public void flatten()
	{
		ProgressTask task = ProgressTask.create(this, String.format(S.action_xf_flat, this.toString()));
		resetRenderer();
		task.endRecording();
	}

	public void linearize()
	{
		ProgressTask task = ProgressTask.create(this, String.format(S.action_xf_linear, this.toString()));
		reset();
		task.endRecording();
	}

	public boolean transition()
	{
		// Both sides need a current entry with a file, otherwise nothing is recorded.
		if (leftSide.current == null || leftSide.current.file == null || rightSide.current == null
				|| rightSide.current.file == null)
			return false;
		ProgressTask task = ProgressTask.create(this, String.format(S.action_xf_transition, this.toString()));
		boolean result = renderTransition();
		task.endRecording();
		return result;
	}

	public Clip getSide(boolean start)
	{
		return start ? this.leftSide : this.rightSide;
	}

	private EntryGroup getSideFader(boolean start)
	{
		return this.getSide(start).source;
	}

	public void setVolumeAction(boolean start, int mode)
	{
		String format;
		switch (mode)
		{
		// Modes 4 and 5 have their own labels; every other mode uses the normal label.
		case 4:
			format = S.action_volume_brick;
			break;
		case 5:
			format = S.action_volume_half;
			break;
		default:
			format = S.action_volume_normal;
			break;
		}
		ProgressTask task = ProgressTask.create(this, String.format(format, this.getSideFader(start).getTitle()));
		setVolume(start, mode);
		task.endRecording();
	}

	public void setFilterStrength(boolean start, int strength)
	{
		ProgressTask task = ProgressTask.create(this, "set filter strength");
		setFadeCurve(start, strength);
		task.endRecording();
	}

	/**
	 * Order of the crossfade among the items of the mix: the odd value right after its left clip
	 */
	@Override
	public int getOrder()
	{
		return leftSide.getOrder() + 1;
	}

	@Override
	public boolean isCrossfade()
	{
		return true;
	}

	@Override
	public int getWidth()
	{
		// Always odd. Example: group 3 gives 7.
		return this.track.getGroup() * 2 + 1;
	}
}
