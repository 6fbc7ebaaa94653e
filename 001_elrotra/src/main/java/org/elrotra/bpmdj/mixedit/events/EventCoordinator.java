/*
 * Keeps the filtered MixIndex in step with the FilterState through two passes. update is run by
 * the update task when the state changes and rebuilds the matches. drain is run by the drain task
 * and handles tokens, analysis results and beat entries that arrive through three listener queues.
 * update picks a Handler and tags the index with the state version, then applyState chooses one of
 * four collection modes and hands each accepted beat to the handler. Every walk checks isCurrent,
 * so a newer state version abandons stale work. applyState stores the bounds, matcher, root, mode
 * and selection in fields that drain's dispatch methods reuse.
 */
package org.elrotra.bpmdj.mixedit.events;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.beatgraph.PositionComparator2;
import org.elrotra.bpmdj.mixedit.beatgraph.ThresholdComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenBeatKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenKeyComparator2;
import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.constraints.MixSolution;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.events.worker.Evaluator;
import org.elrotra.bpmdj.mixedit.playback.CueFinder;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.bpmdj.mixedit.queue.FileNodeCache;
import org.elrotra.bpmdj.mixedit.queue.NodeResolver;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache.ObjectTagsModule;
import org.elrotra.cache.ValueKeyComparator;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Scheduler;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.HashNodeType;
import org.elrotra.index.TreeNode;
import org.elrotra.index.TreeStore;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;

/**
 * Orchestrates all updates for the edit view
 */
public class EventCoordinator
{
	/** The state to get the parameters from */
	public final FilterState state;

	/** The index to accumulate and manage entries in */
	public final MixIndex index;

	/** Task for full re-evaluation */
	private final ScheduledTask updateTask;

	/** Task for incremental drain */
	private final ScheduledTask drainTask;

	/** Currently active matching strategy */
	private Handler handler;

	/** Queue for new tokens */
	private SelectionListener tokenQueue;

	/** Queue for new analysis results */
	private SelectionListener analysisQueue;

	/** Queue for new beat entries */
	private SelectionListener beatQueue;

	/** The list of filter methods */
	private final Handler[] handlers;

	/** Shared context for all handlers */
	private final EditorContext context = new EditorContext();

	/** The worker used when the evaluator matches one of the visible items */
	private final org.elrotra.bpmdj.mixedit.events.worker.Scheduler workerScheduler;

	/**
	 * Time in milliseconds of the last lock yield; because it starts at 0, the first timeUp call
	 * yields at once.
	 */
	private long lastCheck = 0;

	/**
	 * Compiled only by compileQuery in NAMED mode; matchesQuery resets it for each candidate
	 * string, so it is reused rather than rebuilt.
	 */
	private Matcher matcher;
	private int lowBound;
	private int highBound;
	private String query;
	FileNode rootNode;
	private int mode = 0;
	/**
	 * Active zones from loadSelection, or null when the filter solution is feasible; null means
	 * every beat is in scope and the collectors walk full indexes instead of going zone by zone.
	 */
	private TreeSet selection;
	/**
	 * Builds the four handlers at their mode indices, then wires the three queues to the drain
	 * task and the state to the update task, so new items trigger drain and state changes trigger
	 * update.
	 */
	public EventCoordinator(Scheduler scheduler, FilterState state, MixIndex index)
	{
		this.state = state;
		this.index = index;
		handlers = new Handler[4];
		handlers[NEGATIVE] = new NegativeHandler(index);
		handlers[NAMED] = new NamedHandler(index);
		handlers[POSITION] = new TrackRowFactory(index);
		handlers[LOADED0] = new ListRowFactory(index);
		workerScheduler = new org.elrotra.bpmdj.mixedit.events.worker.Scheduler(index);
		this.updateTask = new UpdateTask(this, scheduler);
		this.drainTask = new DrainTask(this, scheduler);
		this.tokenQueue = new SelectionListener(Mp3Token.manager);
		this.analysisQueue = new SelectionListener(AnalysisResult.manager);
		this.beatQueue = new SelectionListener(FlaggedItem.registry);
		tokenQueue.addObserver(drainTask);
		state.addObserver(updateTask);
		analysisQueue.addObserver(drainTask);
		beatQueue.addObserver(drainTask);
	}

	/** Triggers the matcher to try and select matching entries */
	final void update()
	{
		// The version is read once so that the index and handler are tagged with the generation
		// this pass started on; isCurrent later fails if the state moves on.
		int generation = state.version;

		// make sure that we're actually allowed to do something
		if(!state.enabled) return;

		chooseHandler();
		index.configure(generation, handler.type());
		handler.setPriority(generation);

		if(!isCurrent()) return;

		applyState();
		if(handler == workerScheduler) runWorker();

		index.clearFilter();
		if(handler == workerScheduler)
		{
			workerScheduler.restart();
		}
	}

	/**
	 * Chooses a handler
	 */
	private void chooseHandler()
	{
		// Worked cases: mode 2 gives handlers[2], the NegativeHandler. Mode 4 (LOADED1) first
		// tries the worker; if no visible group's analysis evaluates to non-null, 4 is not below
		// handlers.length 4, so it falls back to handlers[NEGATIVE].
		int stateMode = state.mode;
		this.handler = null;

		if(stateMode >= LOADED1)
		{
			boolean found = false;
			// The search stops at the first visible group whose cached analysis gives a non-null
			// evaluation; getFor yields null for a null group, and that null is still passed to
			// evaluate.
			Evaluator evaluator = state.strategy.createEvaluator();
			for(Iterator it = state.visibleItems.iterator(); it.hasNext();)
			{
				EntryGroup group = (EntryGroup)it.next();
				AnalysisResult analysis = context.cache.getFor(group);
				if(evaluator.evaluate(analysis) != null)
				{
					found = true;
					break;
				}
			}
			if(found)
			{
				handler = workerScheduler;
			}
		}

		// try to choose a default
		if(handler == null && stateMode < handlers.length)
		{
			this.handler = this.handlers[stateMode];
		}

		// fall back to the first handler
		if(this.handler == null)
		{
			this.handler = handlers[NEGATIVE];
		}
	}

	/**
	 * Runs the worker until it is done
	 */
	private void runWorker()
	{
		// Busy-waits with Thread.yield until the worker stops or a newer state version makes this
		// pass stale.
		workerScheduler.update(context, state);
		while(workerScheduler.isRunning() && isCurrent())
		{
			Thread.yield();
		}
	}

	/**
	 * @return true if the processing should still continue
	 */
	private boolean isCurrent()
	{
		return index.kind == state.version;
	}

	/**
	 * Takes stuff out of the event queue and handles it
	 */
	final void drain()
	{
		// Queues are drained in a fixed order: tokens, then analysis results, then beat entries.
		// Each loop runs until its queue returns null or the pass goes stale, and checks for a
		// lock yield after every item.
		if(!state.enabled) return;
		LockTiming.acquireTimed();

		Object item;
		while(isCurrent() && (item = tokenQueue.take()) != null)
		{
			dispatchToken((Mp3Token)item);
			timeUp();
		}
		while(isCurrent() && (item = analysisQueue.take()) != null)
		{
			dispatchResult((AnalysisResult)item);
			timeUp();
		}
		while(isCurrent() && (item = beatQueue.take()) != null)
		{
			dispatch((FlaggedItem)item);
			timeUp();
		}

		LockTiming.releaseTimed();
	}

	/**
	 * Walks the beats in tempo order (their page count) from low up to high
	 */
	private void sweepRange(int low, int high)
	{
		// Starts a cursor over CueFinder.voiceOrder with low as its threshold; the loop breaks at
		// the first beat whose page count exceeds high, which relies on that order being by page
		// count.
		LockTiming.acquireTimed();
		int position;
		FlaggedItem beat;
		final ThresholdComparator cursor;

		cursor = new ThresholdComparator(CueFinder.voiceOrder);
		cursor.threshold = low;
		cursor.seekFirst();

		while (isCurrent())
		{
			beat = (FlaggedItem)cursor.advance();
			if (beat == null || (position = beat.getPages()) > high)
				break;
			if (inScope(beat.getPosition()) && accepts(beat) && matchesEntry(beat))
			{
				handler.handle(context, beat);
			}

			if (timeUp()) cursor.removeCurrent();
		}

		LockTiming.releaseTimed();
	}

	/**
	 * @param beat
	 * @return true if the beat is accepted
	 */
	private boolean accepts(FlaggedItem beat)
	{
		return true;
	}

	/**
	 * Walks beats zone by zone: for each selected zone it finds the change sets tagged with that
	 * zone, then the beats at each change set's position. It handles those within the inclusive
	 * bounds that match an entry; scope follows from the zone walk, so inScope is not called.
	 */
	private void sweepTracks()
	{
		LockTiming.acquireTimed();
		FlaggedItem beat;
		final ValueKeyComparator changeCursor;
		final PositionComparator2 beatCursor;
		ChangeSet change;

		changeCursor = new ValueKeyComparator(ObjectTagsModule.byValue);
		beatCursor = new PositionComparator2(CueFinder.positionOrder);
		for (Iterator it = selection.iterator(); it.hasNext();)
		{
			TreeNode zone = (TreeNode)it.next();
			changeCursor.probe.setValue(TreeStore.unwrapEmpty(zone));
			changeCursor.seekFirstBounded();
			while ((change = (ChangeSet)changeCursor.advance()) != null && isCurrent())
			{
				beatCursor.sortKey.setIndex(change.getPosition());
				beatCursor.seekFirstBounded();
				while ((beat = (FlaggedItem)beatCursor.advance()) != null)
				{
					int position = beat.getPages();

					if(position >= lowBound && position <= highBound && matchesEntry(beat))
					{
						handler.handle(context, beat);
					}
				}
				if (timeUp()) changeCursor.removeCurrent();
			}

		}
		LockTiming.releaseTimed();
	}

	/**
	 * Yield the lock if too much time has elapsed
	 */
	private boolean timeUp()
	{
		// Example: with lastCheck 1000 and now 1250, 250 > 200, so the lock is released and
		// reacquired, lastCheck becomes 1250 and the method returns true; at exactly 200 elapsed
		// it returns false.
		if (System.currentTimeMillis() - lastCheck > MS_TIMEOUT)
		{
			LockTiming.releaseTimed();
			LockTiming.acquireTimed();
			lastCheck = System.currentTimeMillis();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Collects the beats between the position bounds
	 */
	private void sweepPositions()
	{
		if (selection == null)
			sweepRange(lowBound, highBound);
		else
			sweepTracks();
	}

	/**
	 * @param beat fill this one in the view
	 */
	private void collectInRange(FlaggedItem beat)
	{
		if(beat == null) return;
		int beatPos = beat.getPages();
		if(beatPos >= lowBound && beatPos <= highBound
				&& isInScope(beat) && matchesEntry(beat))
		{
			handler.handle(context, beat);
		}
	}

	private void compileQuery()
	{
		// Pattern.quote makes the query a literal, matched case-insensitively with Unicode case
		// folding; the matcher starts on an empty string and is reset onto each candidate.
		matcher = Pattern.compile(Pattern.quote(query),
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher("");
	}

	private void collectNamed()
	{
		if(selection != null)
		{
			collectFromSelection();
		}
		else
		{
			collectFromTokens();
		}
	}

	/**
	 * For each beat in the selected zones that matches an entry and lies in range, the bpmdj file
	 * is resolved to its mp3 and analysed. Beats with no mp3 or no token are skipped, and only
	 * tokens matching the query reach handleWith.
	 */
	private void collectFromSelection()
	{
		LockTiming.acquireTimed();
		final ValueKeyComparator changeCursor;
		final PositionComparator2 beatCursor;
		ChangeSet change;

		changeCursor = new ValueKeyComparator(ObjectTagsModule.byValue);
		beatCursor = new PositionComparator2(CueFinder.positionOrder);
		for (Iterator it = selection.iterator(); it.hasNext();)
		{
			TreeNode zone = (TreeNode)it.next();
			changeCursor.probe.setValue(TreeStore.unwrapEmpty(zone));
			changeCursor.seekFirstBounded();
			while ((change = (ChangeSet)changeCursor.advance()) != null && isCurrent())
			{
				beatCursor.sortKey.setIndex(change.getPosition());
				beatCursor.seekFirstBounded();
				FlaggedItem beat;
				while ((beat = (FlaggedItem)beatCursor.advance()) != null)
				{
					if(!matchesEntry(beat) || !inRange(beat)) continue;

					Track bpmdjFile = beat.getElement();
					Track mp3File = context.nodeResolver.findMp3Of(bpmdjFile);
					if(mp3File == null) continue;
					Mp3Token entry = context.analysisRunner.analyze(mp3File);
					if(entry == null) continue;
					if(!matchesQuery(entry)) continue;

					handler.handleWith(context, beat, entry);
				}
				if (timeUp()) changeCursor.removeCurrent();
			}
		}
		LockTiming.releaseTimed();
	}

	/**
	 * Scans every token in SongAnalyzer order and filters by query first, then visits the beats of
	 * the token's bpmdj file. Selection is null on this path, so every beat is in scope and no
	 * scope test is needed.
	 */
	private void collectFromTokens()
	{
		LockTiming.acquireTimed();
		TokenBeatKeyComparator beatCursor;
		FlaggedItem beat;
		final TokenKeyComparator2 tokenCursor;
		Mp3Token entry;

		beatCursor = new TokenBeatKeyComparator(CueFinder.beatOrder);
		tokenCursor = new TokenKeyComparator2(SongAnalyzer.comparator);
		tokenCursor.seekFirst();
		while((entry = (Mp3Token)tokenCursor.advance()) != null && isCurrent())
		{
			if(!matchesQuery(entry)) continue;
			Track track = entry.getTrack();
			Track bpmdjFile = context.nodeResolver.findBpmdjOf(track);
			beatCursor.beatKey.setValue(bpmdjFile);
			beatCursor.seekFirstBounded();
			while ((beat = (FlaggedItem)beatCursor.advance()) != null)
			{
				if(matchesEntry(beat) && inRange(beat))
				{
					if(matchesEntry(beat) && inRange(beat))
					{
						handler.handleWith(context, beat, entry);
					}
				}
			}
			if (timeUp()) tokenCursor.removeCurrent();
		}
		LockTiming.releaseTimed();
	}

	/**
	 * Inclusive at both ends: with bounds 100 and 120, pages 100 and 120 pass and 121 fails.
	 */
	private boolean inRange(FlaggedItem beat)
	{
		return beat.getPages() >= lowBound && beat.getPages() <= highBound;
	}

	/**
	 * Single-beat form of collectFromSelection, used by dispatch in NAMED mode, with an added
	 * scope check; the cheap checks come first so analysis runs only for candidates.
	 */
	private void collectOne(FlaggedItem beat)
	{
		if(!matchesEntry(beat)) return;
		if(!isInScope(beat)) return;
		if(!inRange(beat)) return;
		Track bpmdjFile = beat.getElement();
		Track mp3File = context.nodeResolver.findMp3Of(bpmdjFile);
		if(mp3File == null) return;
		Mp3Token entry = context.analysisRunner.analyze(mp3File);
		if(entry == null) return;
		if(!matchesQuery(entry)) return;
		handler.handleWith(context, beat, entry);
	}

	private boolean matchesQuery(Mp3Token entry)
	{
		// The region drops the last four characters: for "/m/song.mp3" (length 11) only "/m/song"
		// is searched, so a query of "mp3" cannot match on the extension.
		String fullPath = entry.getTrack().getFile().toString();

		// take out the extension
		if(matcher.reset(fullPath).region(0,fullPath.length() - 4).find()) return true;
		String path = entry.getPath();
		if(path != null && matcher.reset(path).find()) return true;
		String label = entry.getLabel();
		if(label != null && matcher.reset(label).find()) return true;
		return false;
	}

	/**
	 * Runs from drain through dispatchToken, only in NAMED mode, and passes the arriving token
	 * itself to handleWith instead of analysing the mp3 again.
	 */
	private void collectForToken(Mp3Token item)
	{
		if(!matchesQuery(item)) return;
		// For a newly arrived token, all beats of its bpmdj file are checked for scope and entry.
		// Position bounds are applied as well.
		Track bpmdjFile = context.nodeResolver.findBpmdjOf(item.getTrack());
		TokenBeatKeyComparator beatCursor = new TokenBeatKeyComparator(CueFinder.beatOrder);
		beatCursor.beatKey.setValue(bpmdjFile);
		beatCursor.seekFirstBounded();
		FlaggedItem beat;
		while((beat = (FlaggedItem)beatCursor.advance()) != null)
		{
			if(!isInScope(beat) || !matchesEntry(beat) || !inRange(beat)) continue;
			handler.handleWith(context, beat, item);
		}
	}

	/**
	 * Collects all entries from a given node and dispatches them to the handler
	 */
	private void collectFromNode()
	{
		// Handles LOADED1 mode: lists the tracks under the root node through a NodeResolver on
		// Track.manager and passes each one to collectFor under the timed lock.
		LockTiming.acquireTimed();
		NodeResolver resolver = new NodeResolver(Track.manager);

		ArrayList entries = resolver.listEntries(rootNode);
		for(Iterator it = entries.iterator(); it.hasNext();)
		{
			collectFor((Track)it.next());
		}
		LockTiming.releaseTimed();
	}

	/**
	 * Passes all beats of the given file on to {@link #collectByType}
	 */
	private void collectFor(Track mp3File)
	{
		if(!mp3File.isBpmdjFile()) return;

		TokenBeatKeyComparator beatCursor = new TokenBeatKeyComparator(CueFinder.beatOrder);
		beatCursor.beatKey.setValue(mp3File);
		beatCursor.seekFirstBounded();
		FlaggedItem beat;
		while ((beat = (FlaggedItem)beatCursor.advance()) != null)
		{
			collectByType(beat);
		}
	}

	/**
	 * Shared by collectFor and by dispatch in LOADED1 mode; rootNode is non-null there because
	 * applyState picks LOADED1 only when a root was resolved.
	 */
	private void collectByType(FlaggedItem flaggedItem)
	{
		Track file = flaggedItem.getElement();
		if(file.getDirectoryIndex() != rootNode.index) return;
		if(!isInScope(flaggedItem)) return;
		if(!matchesEntry(flaggedItem)) return;
		if(!inRange(flaggedItem)) return;
		handler.handle(context, flaggedItem);
	}

	private void collectLoaded()
	{
		LockTiming.acquireTimed();
		if(selection != null)
		{
			collectFromSelectionOnly();
		}
		else
		{
			collectAllEntries();
		}
		LockTiming.releaseTimed();
	}

	private void collectAllEntries()
	{
		for(FlaggedItem flaggedItem: (Iterable<FlaggedItem>) (Iterable<?>) FlaggedItem.registry.getPrimaryIndex())
		{
			if(!isCurrent()) break;
			if(!matchesEntry(flaggedItem)) continue;
			handler.handle(context, flaggedItem);
		}
	}

	private void collectFromSelectionOnly()
	{
		final ValueKeyComparator changeCursor = new ValueKeyComparator(ObjectTagsModule.byValue);
		final PositionComparator2 beatCursor = new PositionComparator2(CueFinder.positionOrder);
		ChangeSet change;
		for (Iterator it = selection.iterator(); it.hasNext();)
		{
			TreeNode zone = (TreeNode)it.next();
			changeCursor.probe.setValue(TreeStore.unwrapEmpty(zone));
			changeCursor.seekFirstBounded();
			while ((change = (ChangeSet)changeCursor.advance()) != null && isCurrent())
			{
				beatCursor.sortKey.setIndex(change.getPosition());
				beatCursor.seekFirstBounded();
				FlaggedItem beat;
				while ((beat = (FlaggedItem)beatCursor.advance()) != null)
				{
					if(!matchesEntry(beat)) continue;
					handler.handle(context, beat);
				}
				if (timeUp()) changeCursor.removeCurrent();
			}

		}
	}

	private void collectStrict(FlaggedItem beat)
	{
		if(!isInScope(beat)) return;
		if(!matchesEntry(beat)) return;

		int beatPos = beat.getPages();

		// between both bounds, inclusive
		if(beatPos >= lowBound && beatPos <= highBound)
		{
			handler.handle(context, beat);
		}
	}

	/** Apply the state to find kernels and entries */
	private void applyState()
	{
		// Pending tokens are dropped before the full pass, so dispatchToken does not see tokens
		// queued before this state was applied.
		tokenQueue.clear();
		this.lowBound = state.lowBound;
		this.highBound = state.highBound;
		this.query = state.lowerText;

		resolveRoot();

		// The mode follows this precedence: root, then query, then a finite upper bound, then
		// everything. With no label and lowerText "house" the mode is NAMED whatever the bounds;
		// with neither and highBound 140 it is POSITION.
		if(	rootNode != null)
		{
			mode = LOADED1;
		}
		else if  (query != null)
		{
			compileQuery();
			mode = NAMED;
		}
		else if(highBound != Integer.MAX_VALUE)
		{
			mode = POSITION;
		}
		else
		{
			mode = LOADED0;
		}

		loadSelection();
		switch(mode)
		{
		case LOADED1: collectFromNode();break;
		case LOADED0: collectLoaded();break;
		case NAMED: collectNamed();break;
		case POSITION: sweepPositions();break;
		}
	}

	/**
	 * Resolves the root in the {@link #rootNode} field
	 */
	private void resolveRoot()
	{
		// A null label, or a path that cannot be canonicalised, leaves no root. Otherwise the node
		// is looked up by canonical path in a FileNodeCache, with the shared lock released before
		// the lookup and timing started after it.
		String label = state.label;
		if(label == null)
		{
			rootNode = null;
		}
		else
		{
			String canonical = canonicalPath(label);
			if(canonical == null)
			{
				rootNode = null;
				return;
			}

			LockHelper.releaseSharedLock();
			FileNodeCache cache = new FileNodeCache(FileNode.manager);
			rootNode = cache.getNodeByPath(canonical);
			LockHelper.startTiming();
		}
	}

	/**
	 * canonicalises the given path
	 */
	private String canonicalPath(String nodeDir) {
		File dir = new File(nodeDir);
		try {
			return dir.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
	}

	private boolean isInScope(FlaggedItem row)
	{
		return inScope(row.getPosition());
	}

	/**
	 * Looks up the change set at the position through context.manager; a beat with none maps to
	 * HashNodeType.empty, so it is in scope only if the selection contains that empty node.
	 */
	private boolean inScope(int position)
	{
		// Without a selection every beat graph is in scope; its tags are kept under its record.
		if(this.selection == null) return true;
		ChangeSet tags = context.manager.find(position);
		TreeNode node = tags == null ? HashNodeType.empty : tags.primaryNode();
		return this.selection.contains(node);
	}

	/** updates any fields related to the selection */
	private void loadSelection()
	{
		// A feasible filter solution means no zone restriction and gives a null selection;
		// otherwise its active zones become the selection.
		MixSolution collage = state.buildFilter();
		this.selection = collage.isFeasible() ? null : (TreeSet)collage.activeZones;
	}

	/**
	 * Dirty beats and beats outside the selection are dropped first, then the mode picks the
	 * single-beat collector; each of the four collectors repeats the scope check.
	 */
	private void dispatch(FlaggedItem flaggedItem)
	{
		if(flaggedItem.isDirty()) return;
		if(!inScope(flaggedItem.getPosition())) return;

		switch(mode)
		{
		case NAMED:collectOne(flaggedItem); break;
		case POSITION: collectInRange(flaggedItem);break;
		case LOADED0: collectStrict(flaggedItem);break;
		case LOADED1: collectByType(flaggedItem);break;
		}
	}

	/**
	 * Results that are still queued are ignored; otherwise the result's kind is used as a position
	 * key and each beat stored at that position is dispatched.
	 */
	private void dispatchResult(AnalysisResult result)
	{
		if(result.isQueued()) return;
		PositionComparator2 beatCursor = new PositionComparator2(CueFinder.positionOrder);
		beatCursor.sortKey.setIndex(result.getKind());
		beatCursor.seekFirstBounded();
		FlaggedItem flaggedItem;
		while((flaggedItem = (FlaggedItem)beatCursor.advance()) != null)
		{
			dispatch(flaggedItem);
		}
	}

	private void dispatchToken(Mp3Token token)
	{
		if(mode != NAMED) return;
		collectForToken(token);
	}

	/**
	 * The first four modes double as indices into handlers, which are the sort orders of the song
	 * list (FilterState.mode): by title, by author, by tempo, by folder.
	 */
	private static final int NAMED = 0;
	private static final int POSITION = 1;
	private static final int NEGATIVE = 2;
	private static final int LOADED0 = 3;
	/**
	 * LOADED1 is 4 and has no handlers slot, so chooseHandler never indexes handlers with it and
	 * falls back to NEGATIVE when the worker is not chosen.
	 */
	private static final int LOADED1 = 4;
	private static final int MS_TIMEOUT = 200;

	private boolean matchesEntry(
			FlaggedItem beat)
	{
		return matchesTrack(beat.getElement());
	}

	private boolean matchesTrack(Track file)
	{
		return file != null && (file.getEndLine() == 0 || file.getTarget().connection != null);
	}
}
