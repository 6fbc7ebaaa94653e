package org.elrotra.bpmdj.mixedit.playback2;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.events.Scheduler;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.Snapshot;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.bpmdj.mixedit.playlist.action.EditAction;
import org.elrotra.bpmdj.mixedit.playlist.action.ToggleAction;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;
import org.elrotra.bpmdj.mixedit.render.Event;
import org.elrotra.bpmdj.mixedit.render.RenderListener;
import org.elrotra.bpmdj.mixedit.render.ViewListener;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;

/**
 * Owns the chain of clips and crossfades for one loaded song, the per-unit segment table and the
 * tick-to-frame map built from them; edits go through here so the curve and durations are rebuilt.
 */
public final class MixController {
	/**
	 * The segment covering each length unit of the mix
	 * 
	 */
	private ArrayList<Segment> segments = new ArrayList<>();

	/**
	 * Maps tick positions onto sample frames
	 * 
	 */
	private final TempoCurve2 timeMap = new TempoCurve2();

	/**
	 * All the editor listeners
	 * 
	 */
	private final ArrayList<MixListener> listeners = new ArrayList<>();

	/**
	 * All the listeners of the associated song
	 * 
	 */
	private final ArrayList<SessionListener> sessionListeners = new ArrayList<>();
	ViewListener updater;

	/**
	 * Logarithm of the frames per beat at 135 BPM, divided by 16
	 * 
	 */
	public static double referenceLog = Math
			.log(AudioMath.framesPerBeat(135.0F) / 16);
	/**
	 * Ends of the chain; it always alternates clip, crossfade, clip, and both are null when no
	 * session is loaded.
	 */
	public Clip first, last;
	public int listenerDepth;
	public int lengthUnits;
	private static final Position scratch = new Position();
	public float tempo;
	/**
	 * The log offset in case the tempo is set to a fixed amount
	 * 
	 */
	private double logOffset = 0;
	/**
	 * Log of the speed step handed to the tempo map; setTempoRange replaces it, e.g. a value of 1
	 * gives log(1.001).
	 */
	private double speedStep = Math.log(1.001);
	/**
	 * Added to every log frames-per-beat value; setTempoOffsetValue keeps it at minus the log of
	 * the stored offset, so an offset of 1 gives no bias.
	 */
	double logBias = 0;
	public final ScheduledTask sessionRefresh = new RefreshTask(this);
	/** Runs the idle work the clips ask for */
	private final ScheduledTask idleWork = new ScheduledTask() {
		@Override
		public void execute() {
			for (Clip c = first; c != null; c = c.getNextClip())
				c.doIdleWork();
		}
	};
	public Song session;
	private EditAction currentAction;

	/**
	 * True when the mix follows the tempo curve of its tracks rather than a fixed tempo
	 * 
	 */
	public boolean usesTempo = true;
	
	/**
	 * The view component onto the mix
	 */
	public final View view = new View();

	public MixController() {
		view.controller = this;
		// The refresh task is scheduled once per controller and keeps a reference to it.
		Scheduler.defaultScheduler.enqueue(sessionRefresh);
	}

	/**
	 * After clips were added, moved or changed: numbers the clips and rebuilds the times, then
	 * redraws the view
	 */
	public void refresh() {
		rebuildTimes();
		if (updater == null)
			return;
		updater.refresh();
	}

	public void removeItem(Segment segment) {
		if (segment == null)
			return;
		view.removeSegment(segment);
		segment.dispose();
	}

	public void openSession(Song session) {
		Song s = Song.manager.resolve(session);
		if (s == null)
			s = Song.createNew();
		setSession(s);
	}

	/**
	 * Loads the given session
	 * 
	 * @param session
	 */
	public void setSession(Song session) {
		if (session == this.session) // already loaded
			return;
		// The shared lock is released before the chain is torn down and retaken by startTiming
		// after, so the rebuild is not seen half done.
		LockHelper.releaseSharedLock();
		unloadSession();
		// Runs on the emptied chain so the track count and the time map reset to zero before the
		// new session is built.
		rebuildTimes();

		if (session != null) {
			session.enterNest();
			// A session that fails validation is still entered and announced, but no segments are
			// built for it and this.session stays null.
			if (validateSession(session))
				loadSession(session);
			session.exitNest();
		}

		LockHelper.startTiming();

		/* Tell the world and its brother about the events ^^ */
		for (MixListener li : listeners)
			li.onSession(session);
		for (SessionListener li : sessionListeners)
			li.onSessionChange(session);
	}

	/**
	 * Changes the session to the provided one
	 * 
	 * @param session
	 */
	private void loadSession(Song session) {
		// The session is marked dirty while loaded; unloadSession clears the mark again.
		session.setDirty(true);
		this.session = session;

		if (session.getPriority() == 0)
			session.setPriority(1);

		/* Construct the segments */
		Clip firstTrk = null, lastTrk = null;
		Crossfade crossFade = null;
		// Entries are walked in order; each entry with a transition makes a crossfade that the
		// next clip closes as its right side.
		for (MixEntry entry : (Iterable<MixEntry>) session) {
			/* Make the current track */
			lastTrk = new Clip(this, entry);
			if (crossFade == null) {
				firstTrk = lastTrk;
			} else { // cross fade existed before it
				crossFade.rightSide = lastTrk;
				crossFade.clearCaches();
				lastTrk.previous = crossFade;
			}
			/* Make the fade to the next entry */
			if (entry.hasExtra()) {
				crossFade = new Crossfade(this, entry.getFade());
				crossFade.leftSide = lastTrk;
				lastTrk.next = crossFade;
			}
		}

		this.first = firstTrk;
		this.last = lastTrk;
		// Needs first and last set above, since it walks the chain from first.
		rebuildTimes();

		// Stored tempo outside 45 to 240 BPM is treated as a broken import and replaced with 136
		// BPM in tempo-following mode.
		if (session.getGain() >= 45 && session.getGain() <= 240) {
			/* Use the stored settings if the tempo is sensible */
			setTempoRange(Math.max(session.getPitch(), 1));
			setTempoValue(session.getSequence() != 0, session.getGain());
		} else {
			/* Set sensible defaults if the import is broken */
			setTempoRange(1);
			setTempoValue(true, 136.0F);
		}

		/* Use defaults if no offset was stored */
		if (session.getVolume() == 0) {
			setTempoOffsetValue(1);
			setSessionTempo(1);
		} else
			setTempoOffsetValue(session.getVolume());
	}

	/**
	 * Validate the provided session
	 * 
	 */
	private boolean validateSession(Song session) {
		// A null session counts as valid so the caller can skip its own check.
		if (session == null)
			return true;
		MixEntry last = null;

		/* Ensure no entry has a zero length */
		for (MixEntry m : (Iterable<MixEntry>) session) {
			if (m.getMode() == 0) {
				handleInput(SessionError.DATA_ERROR);
				return false;
			}
			last = m;
		}

		/* Validate the position numbers */
		ArrayList<MixEntry> entries = new ArrayList<>();
		for (MixEntry m : (Iterable<MixEntry>) session)
			entries.add(m);
		for (int i = 0; i < entries.size(); i++) {
			MixEntry entry = entries.get(i);
			// Positions must run 0, 1, 2 without gaps or duplicates, matching the list order.
			if (entry.getOrder() != i) {
				handleInput(SessionError.DATA_ERROR);
				return false;
			}

			entry.clampToRange();
			if (entry.hasExtra()) {
				Transition t = entry.getFade();

				/* Ensure it has a minimal length */
				if (t.getDuration() <= 1)
					t.setDuration(1);

				/* Mixes wouldn't be following eachother if this was true */
				if (i + 1 >= entries.size() || !t.matches(entry, entries.get(i + 1))) {
					handleInput(SessionError.SESSION_INCOMPLETE);
					return false;
				}
			}
		}

		/* The last entry cannot have a transition */
		if (last != null && last.hasExtra()) {
			handleInput(SessionError.SESSION_INCOMPLETE);
			return false;
		}
		return true;
	}

	private void unloadSession() {
		Song oldSession = session;
		// Kept before first is cleared so the old chain can still be walked and disposed.
		Segment tracks = first;

		/* Clear session */
		session = null;
		first = null;
		last = null;
		this.segments.clear();

		/* Destroy listeners of old tracks */
		for (Segment track = tracks; track != null; track = track.next())
			removeItem(track);

		if (oldSession != null) {
			oldSession.setDirty(false);
		}
	}

	private void handleInput(SessionError inputError) {
		for (MixListener li : listeners) {
			li.onError(inputError);
		}
	}

	public void addListener(MixListener listener) {
		if (listener == null)
			return;
		// Only additions take the monitor; the notify loops iterate without it.
		synchronized (listeners) {
			if (listeners.contains(listener))
				return;
			listeners.add(listener);
		}
		// A new listener is brought up to date at once with the current session and range.
		listener.onSession(session);
		listener.onRange(view.rangeStart, view.rangeEnd);
	}

	public void addSessionListener(SessionListener listener) {
		/* Add it to the range of listeners */
		sessionListeners.add(listener);
		listener.onSessionChange(session);
	}

	/**
	 * The view (the timeline) that redraws when the mix is refreshed
	 */
	public void addSessionListener(ViewListener listener) {
		updater = listener;
	}

	public void addRenderListener(RenderListener listener) {
		view.addListener(listener);
	}

	/**
	 * Passes an event on to the view
	 * 
	 * @param event
	 */
	public void addEvent(Event event) {
		view.showEvent(event);
	}

	/**
	 * Rebuild the times of the children. It is the child's own responsibility to decide when to
	 * refresh
	 * 
	 */
	public void rebuildTimes() {
		/* Which track are we handling */
		Clip track = first;
		// Counts clips only; crossfades are skipped by jumping to the right side.
		int trackNr = 0;
		Crossfade last;
		while (track != null) { // identify the track
			track.setVolume(trackNr);

			track.reseed();

			last = track.next;
			if (last == null)
				track = null;
			else {
				last.setMixLength(trackNr);
				track = last.rightSide;
			}
			trackNr++;
		}

		/* Set the number of tracks */
		AppContext.trackCount.setValue(trackNr);
		if (session != null)
			session.setChannel(trackNr);
		
		/* Rebuild time curve */
		rebuildCurve();

		/* Refresh the times */
		for (Segment song = first; song != null; song = song.next())
			song.refresh();
		// Each timing rebuild ends with a repaint request.
		stopPlayback();
	}

	public void rebuild() {
		LockHelper.releaseSharedLock();
		rebuildTimes();
		LockHelper.startTiming();
	}

	/**
	 * Rebuild the curve of the cross-fade
	 */
	public void rebuildCurve() {

		int offset = 0;
		Clip trackLeft = first;

		ArrayList<Segment> segs = new ArrayList<>();

		/* Build the tape */
		while (trackLeft != null) {
			trackLeft.setOffset(offset);
			trackLeft.computeLayout();
			offset += trackLeft.beats;
			// One entry per length unit, so getItem can index segments by unit; a clip of length 3
			// fills three slots.
			for (int j = 0; j < trackLeft.beats; j++)
				segs.add(trackLeft);

			Crossfade fader = trackLeft.next;
			if (fader == null)
				break;
			fader.setOffset(offset);
			fader.computeGeometry();
			offset += fader.beats;
			for (int j = 0; j < fader.beats; j++)
				segs.add(fader);
			trackLeft = fader.rightSide;
		}

		/* Create the curve that maps beat times onto the tape */
		TempoCurve curve = new TempoCurve();

		Segment segment = first;
		// Used for the closing point when the chain is empty.
		double lastEntry = referenceLog;
		while (segment != null) {
			if (segment.isCrossfade()) {
				Crossfade f = (Crossfade) segment;
				double start = Math.log(f.leftSide.getLength() / 16);
				double end = Math.log(f.rightSide.getLength() / 16);
				start = applyLogBias(start);
				end = applyLogBias(end);
				CurvePoint ti;

				/* A locked fade keeps the tempo of the next track */
				if (f.isLocked()) {
					// A locked fade holds the next track's tempo, so its slope is zero.
					ti = new CurvePoint(f.startTick, end, 0);
					ti.anchor = f.isLocked();
				} else
					ti = new CurvePoint(f.startTick, start,
							(end - start) / (f.beats * 16));
				curve.append(ti);
				segment = f.rightSide;
			} else {
				Clip trk = (Clip) segment;
				double len = Math.log(trk.getLength() / 16);
				len = applyLogBias(len);
				lastEntry = len;
				curve.append(new CurvePoint(trk.startTick, len, 0));
				segment = trk.next;
			}
		}

		/* Add the final point */
		curve.append(new CurvePoint(offset * 16, lastEntry, 0));

		/* Set length units */
		lengthUnits = offset;

		/* Update the timing control */
		this.segments = segs;
		
		/* Set the source curve */
		if (logOffset != 0)
			timeMap.setConstant(applyLogBias(logOffset), offset * 16);
		else
			timeMap.setSourceCurve(curve, speedStep);
		updateTimeMap();
	}

	private void updateTimeMap() {
		timeMap.clearPoints();
		for (Clip segment = first; segment != null; segment = segment
				.getNextClip()) {
			for (Boundary b : segment.sortedListeners) {

				if (!b.isEnabled())
					continue;

				/* Locate the position of the cue */
				segment.locate(b.level.getIndex(), scratch);
				// Fractional unit position: start plus end over scale, then scaled to ticks by 16.
				double pos = scratch.start + ((double) scratch.end)
						/ scratch.scale;
				pos *= 16d;
				double start = scaleByTempoExponent(b.getStart());
				double end = scaleByTempoExponent(b.getEnd());
				timeMap.addPoint(pos, start, end);
			}
		}
		// Inverse is rebuilt after all points are added, before durations are integrated.
		timeMap.rebuildInverse();

		/* Update the duration */
		updateDuration();

		/* Call for refresh */
		for (MixListener m : listeners)
			m.onUpdate();
	}

	/**
	 * Updates the duration of all the segments and the total duration
	 */
	private void updateDuration() {
		Segment current = first;
		long dur = 0;

		while (current != null) {
			current.startFrame = dur;

			/* Compute the length */
			current.frames = segmentFrames(current);

			dur += current.frames;
			current = current.next();
		}

		// Frames at 44100 Hz are turned to whole minutes, truncating; 5,292,000 frames give 2.
		int dur2 = (int) (dur / 44100);
		dur2 /= 60;

		/* Total duration in minutes */
		if (session != null)
			session.setCueTempo(dur2);
	}

	private long segmentFrames(Segment current) {
		// Integrates from the first tick of the segment to the one past its last, in 16 ticks per
		// unit.
		int start = 16 * current.offset;
		int len = current.beats;
		int end = 16 * (current.offset + len);
		return timeMap.integrate(start, end);
	}

	/**
	 * Gets the track at the given number, null if it doesn't exist
	 * 
	 * @param track
	 * @return
	 */
	public Segment getItem(int track) {
		/* Cannot be out of bounds */
		ArrayList<Segment> segments = this.segments;
		
		// Negative units clamp to the first segment; past the end gives null.
		if (track < 0)
			track = 0;
		if (track >= segments.size())
			return null;
		return segments.get(track);
	}

	/**
	 * Sets the log shift factor for the provided track
	 * 
	 * @param trk
	 * @param factor
	 */
	public void setTempoChange(Segment trk, float factor) {
		if (trk == null || !trk.isCrossfade())
			return;
		LockHelper.releaseSharedLock();
		Crossfade c = (Crossfade) trk;
		c.moveBy(factor);
		c.ensureScale();
		rebuildCurve();
		trk.refresh();
		LockHelper.startTiming();
		stopPlayback();
	}

	public void setTempoOffset(Segment trk, float trim) {
		if (trk == null || !trk.isCrossfade())
			return;
		LockHelper.releaseSharedLock();
		Crossfade c = (Crossfade) trk;
		c.trimLeft(trim);
		c.ensureScale();
		rebuildCurve();
		trk.refresh();
		LockHelper.startTiming();
		stopPlayback();
	}

	public void setTransitionFlag(Crossfade crossfade, boolean value) {
		if (crossfade == null)
			return;
		/* This change is made without taking the lock */
		crossfade.setLocked(value);
		rebuildCurve();
		stopPlayback();
	}

	public void setPitch(Segment trk, float mix) {
		if (trk == null || !trk.isCrossfade())
			return;
		LockHelper.releaseSharedLock();
		Crossfade clp = (Crossfade) trk;

		/* Update the range */
		clp.trimRight(mix);

		/* Ensure the range is normal */
		clp.ensureScale();
		rebuildCurve();
		trk.refresh();
		LockHelper.startTiming();
		stopPlayback();
	}

	/**
	 * Moves the trim to the left
	 * 
	 * @param trk
	 * @param offset
	 *            the new offset
	 */
	public void setFade(Segment trk, float offset) {
		if (trk == null || !trk.isCrossfade())
			return;
		LockHelper.releaseSharedLock();
		Crossfade c = (Crossfade) trk;
		c.moveLeftBy(offset);
		c.ensureScale();
		rebuildCurve();
		trk.refresh();
		LockHelper.startTiming();
		stopPlayback();
	}

	public void setTrackTempo(Segment trk, float tempo) {
		if (trk == null || trk.isCrossfade())
			return;
		LockHelper.releaseSharedLock();
		Clip c = (Clip) trk;
		c.setLength((int) tempo);
		rebuildCurve();
		c.refresh();
		LockHelper.startTiming();
		// Neighbouring fades are marked dirty as well because their curves depend on this clip's
		// tempo.
		if (c.previous != null)
			c.previous.dirty = true;
		if (c.next != null)
			c.next.dirty = true;
		c.dirty = true;
		view.requestRepaint(true);
	}

	public void setTrackBeats(Segment trk, int beats) {
		if (trk == null || trk.isCrossfade())
			return;
		LockHelper.releaseSharedLock();
		Clip c = (Clip) trk;
		c.setLength(c.beats * c.getLength() / beats);
		rebuildCurve();
		c.refresh();
		LockHelper.startTiming();
		if (c.previous != null)
			c.previous.dirty = true;
		if (c.next != null)
			c.next.dirty = true;
		c.dirty = true;
		view.requestRepaint(true);
	}

	void scheduleIdle() {
		Scheduler.defaultScheduler.enqueue(idleWork);
	}

	public void stopPlayback() {
		view.requestRepaint(false);
	}

	public void notifyRange(double start, double end) {
		// The view range is rounded outwards to whole units while listeners get the exact doubles.
		view.setRange((int) start, (int) (1d + end));
		for (MixListener l : listeners)
			l.onRange(start, end);
	}

	public int getFrameAt(int beat) {
		if (beat < 0)
			beat = 0;
		return (int) timeMap.integrate(beat, beat + 1);
	}

	private void resetTransition(Crossfade c) {
		if (c == null)
			return;
		Transition trn = c.track;
		// A transition never given a value is initialised; one in use keeps its settings but drops
		// its offset.
		if (trn.getMode() == 0)
			trn.finishUpdate();
		else
			trn.resetOffset();
		removeItem(c);
	}

	private void detachClip(Clip seg) {
		seg.model.detach();
		removeItem(seg);
	}

	private Clip createClip(EntryGroup group) {
		return new Clip(this, session, group);
	}

	private Crossfade createTransition(MixEntry left, MixEntry right) {
		Transition track = Transition.createFor(left.getTempoSource());
		track.setPosition(left.getBeat());
		track.setLength(left.getMode());
		track.setFromTrack(right.getBeat());
		track.setToTrack(right.getMode());
		left.setFade(track);
		Crossfade crossfade = new Crossfade(this, track);
		return crossfade;
	}

	private Crossfade linkClips(Clip left, Clip right) {

		Crossfade fade = createTransition(left.model, right.model);

		/* The parents */
		left.next = fade;
		right.previous = fade;
		fade.leftSide = left;
		fade.rightSide = right;

		fade.clearCaches();

		/* The steps are 5 by default */
		fade.startFade.resetMode(5);
		fade.endFade.resetMode(5);

		/* Make sure it obeys tempo */
		fade.setTempoLocked(true);
		fade.pushToTrack();
		return fade;
	}

	public Clip appendClip(EntryGroup group) {
		Clip seg = createClip(group);

		/* Link it up */
		if (last == null) {
			first = seg;
		} else
			linkClips(last, seg);
		last = seg;
		return seg;
	}

	public Clip prependClip(EntryGroup group) {
		Clip seg = createClip(group);

		/* Link it up */
		if (last == null) {
			last = seg;
		} else
			linkClips(seg, first);
		first = seg;
		return seg;
	}

	public Clip insertClip(EntryGroup group, Crossfade atTransition) {

		Clip left = atTransition.leftSide;
		Clip group2 = createClip(group);
		Clip right = atTransition.rightSide;
		linkClips(left, group2);
		// Both new links are made before the old fade is reset and removed from the view.
		linkClips(group2, right);

		/* Reset the transition */
		resetTransition(atTransition);
		return group2;
	}

	public Clip replaceClipGroup(Clip replaced, EntryGroup dest) {
		if (replaced.getSource() == dest)
			return replaced;
		Clip prev = replaced.getPrevClip(), next = replaced.getNextClip();

		/* Detach the left side */
		unlinkClip(replaced);

		/* Make the group */
		Clip seg = createClip(dest);

		/* Attach */
		if (prev != null)
			linkClips(prev, seg);
		else
			this.first = seg;
		if (next != null)
			linkClips(seg, next);
		else
			this.last = seg;
		return seg;
	}

	public Crossfade removeClip(Clip clip) {
		Clip prev = clip.getPrevClip(), next = clip.getNextClip();

		/* Detach the clip */
		unlinkClip(clip);

		/* Check that the list is not empty */
		Crossfade result = null;
		if (prev == null && next == null) {
			this.first = this.last = null;
		} else if (prev == null) { // only the next element
			this.first = next;
		} else if (next == null) { // only the previous element
			this.last = prev;
		} else
			result = linkClips(prev, next); // connect the two pieces
		return result;
	}

	private void unlinkClip(Clip clip) {
		Crossfade left = clip.previous, right = clip.next;

		/* Cut the left side */
		if (left != null) {
			Clip leftClip = left.leftSide;
			leftClip.next = null;
			// The left neighbour becomes an end of the chain, so its entry order is reset to 0.
			leftClip.model.setOrder(0);
		}
		if (right != null) {
			right.rightSide.previous = null;
		}
		detachClip(clip);
		resetTransition(left);
		resetTransition(right);
	}

	public void setSessionText(String trackText, String fileName) {
		session.setNameAndFilePath(trackText, fileName);
		for (SessionListener li : sessionListeners)
			li.onSessionChange(session);
	}

	public void setSessionGroups(Snapshot start, Snapshot end) {
		session.setImages(start, end);
		for (SessionListener li : sessionListeners)
			li.onSessionChange(session);
	}

	public void setTempoRange(double value) {
		// The value is read as per mille: 1 gives a step of log(1.001).
		speedStep = Math.log(1 + value / 1000d);
		session.setPitch(value);
		rebuildCurve();
	}

	public void setTempoRangeAction(double value) {
		ToggleAction a = new ToggleAction(S.action_mix_set_maxspeedchange);
		a.beginRecording();
		LockHelper.releaseSharedLock();
		setTempoRange(value);
		LockHelper.startTiming();
		a.endRecording();
	}

	public double getSessionTempo() {
		return session.getPitch();
	}

	public void setTempoValue(boolean useTempo, float tempo) {
		boolean changed = false;
		if (this.tempo != tempo) {
			this.tempo = tempo;
			changed = true;
		}
		if (useTempo != this.usesTempo) {
			this.usesTempo = useTempo;
			changed = true;
		}

		/* Set the session info */
		session.setGain(tempo);
		session.setSequence(useTempo ? 1 : 0);
		// Session values are written even when nothing changed, but the curve is only rebuilt on a
		// change.
		if (!changed)
			return;

		/* Compute the frames */
		if (usesTempo)
			logOffset = 0;
		else {
			// In fixed-tempo mode the fixed frames per beat replace the track curve through
			// logOffset.
			double floatFramesPerBeat = AudioMath.tempoFromBeats(this.tempo,
					44100.0F) * 4.0;
			logOffset = Math.log(floatFramesPerBeat / 16);
		}
		rebuildCurve();
	}

	public void setTempoAction(boolean useTempo, float tempo) {
		ToggleAction a = new ToggleAction(S.action_mix_set_tempo);
		a.beginRecording();
		LockHelper.releaseSharedLock();
		setTempoValue(useTempo, tempo);
		LockHelper.startTiming();
		a.endRecording();
	}

	public double getTempoRange() {
		return session.getTempo();
	}

	public void setSessionTempo(double value) {
		LockHelper.releaseSharedLock();
		session.setTempo(value);
		LockHelper.startTiming();
		updateTimeMap();
	}

	private double scaleByTempoExponent(double value) {
		double tempo = session.getTempo();
		// Nonpositive values are returned as is because their log is undefined.
		if (tempo == 1 || value <= 0)
			return value;
		return Math.exp(Math.log(value) * tempo);
	}

	public double getTempoOffset() {
		return session.getVolume();
	}

	public void setTempoOffsetValue(double value) {
		LockHelper.releaseSharedLock();
		session.setVolume(value);
		logBias = -Math.log(value);
		LockHelper.startTiming();
		rebuildCurve();
	}

	/**
	 * Apply the log bias
	 * 
	 * @param log
	 * @return
	 */
	private double applyLogBias(double log) {
		return log + logBias;
	}

	public int findItem(int id, String text) {
		Segment track = first;
		// True when no name is given, which turns name matching off.
		boolean findName = text == null || text.length() == 0;
		int item = 0;
		while (track != null) {
			if (!track.isCrossfade()) {
				EntryGroup g = ((Clip) track).source;
				if (g.groupId == id) {
					// 1 means an id match, 2 a name match only, 0 no match; an id match wins at
					// once.
					return 1;
				} else if (!findName) {
					if (NumberFormatter.compareText(text, g.getTitle()) == 0)
						item = 2;
				}
			}
			track = track.next();
		}
		return item;
	}

	public void addCue(Boundary boundary) {
		boundary.clip.listeners.add(boundary);

		/* Recalculate the times */
		if (boundary.isEnabled())
			updateTimeMap();
		boundary.clip.flushNeighbours();
		session.markChanged();
	}

	public void removeCue(Boundary boundary) {

		// Read before the cue is disabled, so removing an enabled cue rebuilds the time map.
		boolean wasEnabled = boundary.isEnabled();
		boundary.enabled = false;

		/* Remove listener */
		boundary.clip.listeners.remove(boundary);
		boundary.clip.sortedListeners.remove(boundary);
		boundary.level.detach();
		boundary.clip.flushNeighbours();
		if (wasEnabled)
			updateTimeMap();
		session.markChanged();
	}

	public void deleteCue(Boundary boundary) {
		TrackAction editMarkers = TrackAction.create(boundary.clip,
				S.action_cue_del);
		LockHelper.releaseSharedLock();
		removeCue(boundary);
		LockHelper.startTiming();
		editMarkers.endRecording();
	}

	public void setCuePosition(Boundary boundary, float position) {

		/* Put the item out of the bag */
		boundary.clip.sortedListeners.remove(boundary);
		boundary.dirty = false;

		/* Compute the new beat */
		boundary.setPosition(position);
		boundary.refresh();

		/* Position in the neighbouring beats */
		boundary.clip.flushNeighbours();
		if (boundary.isEnabled())
			updateTimeMap();
		session.markChanged();
	}

	public void setCueTime(Boundary boundary, double time) {
		boundary.setTime(time);
		updateTimeMap();
		session.markChanged();
	}

	public void setCueLength(Boundary boundary, double length) {
		boundary.setEnd(length);
		updateTimeMap();
		session.markChanged();
	}

	public void setStretch(int stretch) {
		if (session.getPriority() == stretch)
			return;
		LockHelper.releaseSharedLock();
		session.setPriority(stretch);
		LockHelper.startTiming();

		for (Clip c = first; c != null; c = c.getNextClip())
			c.updateRevision();
	}

	public void setStretchAction(int stretch) {
		ToggleAction a = new ToggleAction(S.action_mix_timestretch);
		a.beginRecording();
		setStretch(stretch);
		a.endRecording();
	}

	public int getStretch() {
		return session.getPriority();
	}

	public EditAction getCurrentAction() {
		return session.peekUndo();
	}

	public void openAction(EditAction action) {
		if (this.currentAction != null)
			throw new RuntimeException("Opening action " + action
					+ " on top of " + this.currentAction);
		currentAction = action;
		currentAction.captureBefore();
	}

	/**
	 * Reopen the given edit action. Note: it should have been opened on top immediately before
	 * 
	 * @param action
	 */
	public void reopenAction(EditAction action) {
		if (this.currentAction != null)
			throw new RuntimeException("Reopening action " + action
					+ " on top of " + this.currentAction);
		// Drops the top of the undo stack so the reopened action is not pushed twice when closed.
		session.popUndo(); // unglue the action from the top of the stack
		this.currentAction = action;
	}

	public void closeAction(EditAction action) {
		if (currentAction != action)
			throw new RuntimeException("Closing action " + action
					+ " which was different from " + currentAction);
		currentAction.captureAfter();

		/*
		 * Add actions that really did something to the undo stack and clear the redo stack
		 */
		if (!action.isNoOp()) {
			session.pushUndo(currentAction);
			session.clearRedo();
		}
		currentAction = null;
	}

	public EditAction getUndoAction() {
		return session.popUndo();
	}

	/* Returns true if the item was undone */
	public boolean undoAction(EditAction action) {
		/* Do nothing if it did not match the top of the stack */
		if (!action.matchesAfter()) {
			/* Clean the history on the event of a conflicting operation */
			session.clearUndo();
			session.clearRedo();
			return false;
		}

		/* Undo the operation */
		action.undo();
		session.pushRedo(action);
		return true;
	}

	public EditAction getRedoAction() {
		return session.popRedo();
	}

	public boolean redoAction(EditAction action) {
		if (!action.matchesBefore()) {
			session.clearRedo();
			return false;
		}
		action.redo();
		session.pushUndo(action);
		return true;
	}

	/**
	 * Returns the number of items in the transition list
	 * 
	 * @return
	 */
	public int getLength() {
		if (session == null)
			return 0;
		int count = session.getChannel();
		// Clips and fades alternate, so n segments give 2n-1 items; 0 segments give -1.
		return count * 2 - 1;
	}

	private int batchDepth;

	/**
	 * Starts a batch of segment changes; the outermost endBatch refreshes once for all of them
	 */
	public void beginBatch() {
		batchDepth++;
	}

	public void endBatch() {
		if (--batchDepth == 0)
			refresh();
	}

	public Clip getTrack(int position) {
		return (Clip) getItemAt(position);
	}

	public Crossfade getTransition(int position) {
		return (Crossfade) getItemAt(position);
	}

	public Segment getItemAt(int position) {
		if (position == -1)
			return null;
		// Even positions map to clips, odd ones to the fade after clip position/2; 5 gives the
		// fade after clip 2.
		int trackNumber = position / 2;
		for (Clip c = first; c != null; c = c.getNextClip()) {
			if (c.model.getOrder() == trackNumber) {
				return position % 2 == 1 ? c.next() : c;
			}
		}
		return null;
	}

	/**
	 * Returns the number of segments in the song
	 * 
	 * @return
	 */
	public int getSegmentCount() {
		return session == null ? 0 : session.getChannel();
	}

	/**
	 * The mix can be edited while a session is loaded
	 */
	public boolean isEditable() {
		return session != null;
	}

	/**
	 * Returns true if the listener depth is positive
	 * 
	 * @return
	 */
	public boolean isExporting() {
		return listenerDepth > 0;
	}
}
