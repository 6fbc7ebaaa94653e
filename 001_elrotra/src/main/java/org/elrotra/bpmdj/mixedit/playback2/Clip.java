package org.elrotra.bpmdj.mixedit.playback2;

import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.beatgraph.IndexArrays;
import org.elrotra.bpmdj.mixedit.beatgraph.MixCues;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.query.Extent;
import org.elrotra.bpmdj.mixedit.render.RenderBuffer;
import org.elrotra.math.ArrayStats;
import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;

/**
 * <p>
 * The clip is a segment that provides data of a song, such as tempo and mixing
 * characteristics. It is split in a head, a body and a tail part.
 * </p>
 */
public final class Clip extends Segment implements Mixable
{
	/**
	 * Start of the tail part and end of the body part
	 */
	private static final int LOOP_PART = 16 * 1024; 
	/**
	 * End of the body part
	 */
	private static final int BODY_PART = LOOP_PART;
	/**
	 * End of the tail part
	 */
	private static final int TAIL_PART = 24 * 1024;
	/**
	 * End of the head part
	 */
	private static final int HEAD_PART = 0;
	/**
	 * The buffer that is used to render song data.
	 */
	private static final int[] renderBuffer = new int[org.elrotra.bpmdj.mixedit.render.Renderer.BUFFER_SIZE];
	/**
	 * The pieces of this segment
	 */
	public WaveRenderer headPart = new WaveRenderer(0, HEAD_PART);
	/**
	 * The body part starts at 0 like the head, so with HEAD_PART at 0 the head range is empty and
	 * the body covers everything up to LOOP_PART.
	 */
	public WaveRenderer bodyPart = new WaveRenderer(0, BODY_PART);
	/**
	 * The tail begins where the body ends, so the two ranges meet at LOOP_PART without
	 * overlapping.
	 */
	public WaveRenderer tailPart = new WaveRenderer(LOOP_PART, TAIL_PART);
	
	/**
	 * The song entry that is modified by the clip. The entry contains the
	 * offset in the source of this clip and the number of beats.
	 */
	public MixEntry model;
	/**
	 * The offset of this clip in the mix.
	 */
	public int startOffset;
	/**
	 * The previous crossfade
	 */
	public Crossfade previous;
	/**
	 * The next crossfade
	 */
	public Crossfade next;
	/**
	 * Contains the actual model information about the song as stored in the
	 * database.
	 */
	public EntryGroup source;
	/**
	 * The current entry that represents the actual source of the music.
	 */
	public EntryInfo current;
	/**
	 * The equalizer settings of this clip
	 */
	public final EqSettings buffer = new EqSettings();
	/**
	 * The revision this clip was laid out with. When it changes, the
	 * neighbouring crossfades are marked for a new layout.
	 */
	public int revision;
	/**
	 * The seed for the random number generator.
	 */
	public int seed = -1;
	
	/**
	 * Listener tied to the group. When the song is rebuilt, the clip samples
	 * should be recomputed.
	 */
	private final ScheduledTask listener = new ClipListener(this);
	/**
	 * All the listeners that listen to the boundaries.
	 */
	public final TreeSet listeners = new TreeSet();
	/**
	 * Contains the listeners sorted by the boundary comparator.
	 */
	public final TreeSet<Boundary> sortedListeners = new TreeSet<>(BoundaryComparator.INSTANCE);
	
	/**
	 * Every clip's renderer wraps the same static renderBuffer, so two clips must never render at
	 * the same time.
	 */
	final org.elrotra.bpmdj.mixedit.render.Renderer renderer = new org.elrotra.bpmdj.mixedit.render.Renderer(renderBuffer);
	
	/**
	 * Pushes all the data that is currently in the buffer to the model.
	 */
	public void pushSamples() {
		// The model is only written between releaseSharedLock and startTiming, the same pattern as
		// setChannel, setRandomMode and createPieces.
		LockHelper.releaseSharedLock();
		boolean isnull = true;
		// All 32 bands at zero are stored as null bands, and loadSamples turns null back into a
		// cleared buffer.
		for(int i=0;i<32 && isnull;i++) if (this.buffer.bands[i] != 0f) isnull = false;
		if (isnull) model.setEnvelope((float[]) null); else {
			// A copy is stored so that later edits to the buffer do not reach the model until the
			// next push.
			final float[] copy = ArrayStats.copy(this.buffer.bands);
			model.setEnvelope(copy);
		}
		model.setVolume(this.buffer.gain);
		LockHelper.startTiming();
	}
	/**
	 * Loads the data from the model into the buffer
	 */
	void loadSamples() {
		// Null bands in the model mean a flat equalizer, so the buffer is cleared instead of
		// copied.
		if (model.getEnvelope() == null) buffer.clear();
		else System.arraycopy(model.getEnvelope(), 0, buffer.bands, 0, 32);
		buffer.setGain(model.getVolume());
	}
	
	public int getLength()
	{
		return model.getMode();
	}
	/**
	 * Constructor to build a clip for a certain {@link EntryGroup}. This
	 * clip will be linked to the supplied song.
	 * 
	 * @param ctrl
	 *            The controller
	 * @param song
	 *            The song that must be used
	 * @param group
	 *            The group that provides the entries
	 */
	public Clip(MixController ctrl, Song song, EntryGroup group)
	{
		super(ctrl);
		this.model = MixEntry.createFor(song);
		this.source = group;
		// Reseeding happens before selectBest; nextSeed reads previous and next, which are still
		// null here, so the seed is either the random mode or a fresh random value.
		reseed();
		linkPieces();
		this.current = source.selectBest(false);
		if (this.current != null) {
			// The chosen entry's position (the song's measure length in frames) becomes the clip
			// length, kept as the entry's samples per measure.
			this.model.setMode(current.position);
			this.model.setFlagged(current.wasEnabled);
		}
		this.model.setBeat(group.groupId);
		// A weak observer does not keep the clip alive; dispose removes it explicitly.
		group.addWeakObserver(listener);
		updateRevision();
		requestIdle();
	}
	/**
	 * Constructor for re-recreating the model. This will create for the
	 * supplied mix model the proper settings to display or play the clip. It
	 * will not create a MixEntry, but will use the supplied one.
	 * 
	 * @param ctrl
	 *            The controller
	 * @param model
	 *            The model
	 */
	public Clip(MixController ctrl, MixEntry model)
	{
		super(ctrl);
		this.model = model;
		// The pieces are loaded before linkPieces, because loadPieces may replace the renderers
		// and only the new ones must get this clip as owner.
		loadPieces();
		linkPieces();
		// A Boundary is registered for every tempo cue of the model; doIdleWork updates them later.
		registerListeners();
		this.source = EntryRegistry.getOrCreateGroup(model.getBeat());
		// The entry is chosen now, as ClipListener does, so the layout built right after (the end
		// of the last clip) and an export started at once see the song.
		this.current = source.selectBest(model.notifyDirty());
		reseed();
		this.source.addWeakObserver(this.listener);
		// Bands and gain are restored from the stored entry, which is the reverse of pushSamples.
		loadSamples();
		updateRevision();
		requestIdle();
	}
	/**
	 * Sets the channel on which the song will be crossfaded. Changing the
	 * channel also changes the revision of the clip.
	 * 
	 * @param channel
	 *            The channel
	 */
	public void setChannel(int channel)
	{
		// Setting the same channel again returns early, so it takes no lock and bumps no revision.
		if (channel==model.getChannel()) return;
		LockHelper.releaseSharedLock();
		model.setChannel(channel);
		LockHelper.startTiming();
		updateRevision();
	}
	
	/**
	 * Updates the revision and marks the neighbouring crossfades when it changed.
	 */
	void updateRevision()
	{
		// Channel 0 follows the controller's revision; any other channel value is used directly as
		// the revision.
		int newRevision = (model.getChannel() == 0) ? owner
				.getStretch() : model.getChannel();
		// a change has occured
		if (newRevision != revision)
		{
			revision = newRevision;
			// Both neighbouring crossfades depend on this clip's layout, so their versions are
			// bumped too.
			layoutVersion++;
			if (previous != null)
				previous.layoutVersion++;
			if (next != null)
				next.layoutVersion++;
		}
	}
	/**
	 * @see MixEntry#getOrder()
	 */
	@Override
	public int getOrder()
	{
		// Clips take even order values; the odd values between them are left for other segments.
		return model.getOrder() * 2;
	}

	/**
	 * changes the mode of choosing random songs
	 * 
	 * @param mode
	 *            the mode
	 */
	public void setRandomMode(int mode)
	{
		LockHelper.releaseSharedLock();
		model.setRandomMode(mode);
		reseed();
		LockHelper.startTiming();
	}

	/**
	 * Resets the seed of this clip
	 */
	public void reseed() {
		final int savedSeed = model.getRandomMode();
		// A random mode of zero or less means no fixed seed, so a new one is drawn. A positive
		// mode is used as the seed itself.
		if (savedSeed <= 0) setSeed(nextSeed());
		else setSeed(savedSeed);
	}
	/**
	 * Generates a new seed for the clip. Trying to avoid repetition of songs using
	 * the same entry
	 */
	private int nextSeed()
	{
		final int numberOfGroups = PaletteProvider.palette.colors.length;
		if (numberOfGroups==1) return Math.abs(AppContext.random.nextInt());
		// A neighbour's group is its seed modulo the group count. For example, seed 17 with 5
		// groups gives group 2. A value of -1 means there is no neighbour.
		final int leftGroup = (previous == null) ? -1: previous.leftSide.seed % numberOfGroups ;
		final int rightGroup = (next == null) ? -1: next.rightSide.seed % numberOfGroups;
		int possible = numberOfGroups;
		if (leftGroup!=-1) possible--;
		// When both neighbours share a group, only one group is excluded.
		if (rightGroup!=-1 && leftGroup!=rightGroup) possible--;
		int newSeed = this.seed;
		int currentGroup = this.seed % numberOfGroups;
		// With every group excluded no choice exists, so the current seed is kept and the loop
		// below cannot spin forever.
		if (possible<=0) return newSeed;
		while (currentGroup==leftGroup || currentGroup==rightGroup) {
			// Math.abs of Integer.MIN_VALUE stays negative, which would fail the assertion in
			// setSeed.
			newSeed = Math.abs(AppContext.random.nextInt());
			currentGroup = newSeed % numberOfGroups;
		}
		return newSeed;
	}
	/**
	 * sets the internal seed
	 * @param seed The seed
	 */
	public void setSeed(int seed)
	{
		// Non-negative seeds keep the modulo in nextSeed in the range 0 to numberOfGroups-1.
		assert(seed>=0);
		if (this.seed == seed)
			return;
		
		org.elrotra.bpmdj.mixedit.render.Renderer r = renderer;
		this.seed = seed;
		r.setPalette(seed);
		// The neighbouring crossfades mix this clip's audio, so their render versions are bumped
		// as well.
		renderVersion++;
		if (previous != null)
			previous.renderVersion++;
		if (next != null)
			next.renderVersion++;
		// The mix is drawn again in the new colour (its refresh task).
		owner.sessionRefresh.scheduleLocked();
	}

	/**
	 * Passes the current seed to the renderer again
	 */
	public synchronized void flush()
	{
		renderer.setPalette(seed);
	}

	/**
	 * For clips, this will always be false
	 */
	@Override
	public boolean isCrossfade()
	{
		return false;
	}

	/**
	 * Called when this clip is disposed
	 */
	@Override
	public void dispose()
	{
		if (source == null)
			return;
		source.removeObserver(listener);
	}
	
	/**
	 * Compute the start coordinate of this clip in the arrangement and the
	 * number of beats this clip will play.
	 */
	void computeLayout()
	{
		// compute the offset
		if (previous == null)
		{
			startOffset = 0;
		}
		else
		{
			// A previous crossfade of 4 beats over a 20000-sample beat puts this clip at
			// previous.offset + 80000.
			startOffset = previous.offset + getLength() * previous.beats;
		}
		// compute the length
		if (next == null)
		{
			// The last clip plays up to current.tempo, the length of its song in samples.
			int maxTime = (current == null) ? -1 : current.tempo - startOffset;
			// With no usable end time, the fallback is 13230000 samples, which is 300 seconds at
			// 44100 Hz.
			if (maxTime <= 0) maxTime = 13230000;
			
			beats = maxTime / getLength();
			// The beat count is rounded up so a partial final beat is still played. For example,
			// 100 samples at 30 per beat gives 4 beats.
			if (maxTime - beats * getLength() != 0) beats++;
		}
		else
			beats = (next.track.getType() - startOffset) / getLength();
	}

	/**
	 * Returns the current title of this clip or an empty string if there is
	 * none.
	 * 
	 * @return the title
	 */
	public final String getTitle()
	{
		if (current == null)
			return "";
		else
		{
			String res = current.title;
			if (res == null) return "";
			return res;
		}
	}
	/**
	 * Returns the current subtitle of this clip or an empty string if there is
	 * none.
	 * 
	 * @return the subtitle
	 */
	public final String getSubtitle()
	{
		if (current == null)
			return "";
		else
		{
			String res = current.artist;
			if (res == null) return "";
			return res;
		}
	}

	/**
	 * Exposes the sample count.
	 * 
	 * @return The sample count.
	 */
	public final int getSampleCount()
	{
		return getLength();
	}

	/**
	 * Returns the start of this clip in the source, or the sample count of
	 * the clip if there is no current entry and <code>whenNull</code> is
	 * <code>true</code>.
	 * 
	 * @param whenNull
	 *            Whether to return the sample count when there is no entry
	 * @return the start of the clip source
	 */
	public int getStart(boolean whenNull)
	{
		if (current == null && whenNull)
		{
			return getSampleCount();
		}
		// With no current entry and whenNull false this dereferences null; only call it that way
		// when an entry exists.
		return current.position;
	}

	/**
	 * Converts a coordinate local to this clip to a coordinate local to the
	 * source
	 * 
	 * @param index
	 *            The index in this clip
	 * @return The equivalent index in the source
	 */
	public int mapToSource(int index)
	{
		int local = index - startTick;
		if (local < 0) {
			if (previous!=null && previous.isLocked()) {
				int factor = previous.beats * 16;
				// Further back than the locked crossfade, ticks are scaled by the previous clip's
				// beat length, 16 ticks to a beat.
				if (local < -factor) return (int) (startOffset - previous.beats * getLength() + ((local + factor) * (long)previous.leftSide.getLength()) / 16);
			}
		} else if (local > this.beats * 16 && next!=null && next.isLocked()) {
			int factor = this.beats * 16;
			if (local >= factor) return (int) (startOffset + this.beats * getLength() + ((local - factor) * (long)next.rightSide.getLength()) / 16);
		}
		// The cast to long keeps the tick times length product from overflowing int before the
		// division by 16.
		return (int) (startOffset + (index - startTick) * (long) getLength() / 16);
	}
	/**
	 * Converts a coordinate local to this clip to a coordinate local to the
	 * source
	 * 
	 * @param index
	 *            The index in this clip
	 * @return The equivalent index in the source
	 */
	public double mapToSourceExact(int index)
	{
		int local = index - startTick;
		if (local < 0) {
			if (previous!=null && previous.isLocked()) {
				int factor = previous.beats * 16;
				// This is the same mapping as mapToSource, but the division by 16.0 keeps the
				// fraction of a sample.
				if (local < -factor) return (double) (startOffset - previous.beats * getLength() + ((local + factor) * (long)previous.leftSide.getLength()) / 16.0);
			}
		} else if (local > this.beats * 16 && next!=null && next.isLocked()) {
			int factor = this.beats * 16;
			if (local >= factor) return (double) (startOffset + this.beats * getLength() + ((local - factor) * (long)next.rightSide.getLength()) / 16.0);
		}
		return (double) (startOffset + (index - startTick) * (long) getLength() / 16.0);
	}

	/**
	 * Returns the next segment
	 */
	@Override
	public Segment getNext()
	{
		return next;
	}
	/**
	 * Returns the next clip (class clip)
	 * 
	 * @return the next clip or <code>null</code>
	 */
	public Clip getNextClip()
	{
		if (next == null)
			return null;
		else
			return next.rightSide;
	}
	/**
	 * Returns the previous clip (class clip)
	 * 
	 * @return the previous clip or <code>null</code>
	 */
	public Clip getPrevClip()
	{
		if (previous == null)
			return null;
		else
			return previous.leftSide;
	}

	@Override
	public Segment getPrevious()
	{
		return previous;
	}

	/**
	 * Returns the name of this clip
	 */
	@Override
	public String toString()
	{
		return source.getTitle();
	}
	/**
	 * Stretches this clip a certain amount
	 * @param by
	 */
	public void stretch(float by) {
		if (by > 1) {
			// With by above 1 the length shrinks by the factor 1 - by/beats. For example, by 2
			// over 8 beats gives 0.75 of the length.
			float time = 1 - by/beats;
			final int newtime = (int) (getLength() * time);
			setLength(newtime);
		} else {
			float time = 1 + by/beats;
			final int newtime = (int) (getLength() / time);
			setLength(newtime);
		}
	}
	/**
	 * Sets the mix entry new length. Note that this call has the side effect
	 * that the neighbouring crossfades are updated as well.
	 * 
	 * @param length
	 *            The new length
	 */
	public void setLength(int length)
	{
		model.setMode(length);
		// The previous crossfade's right side and the next crossfade's left side both carry this
		// length and must stay equal to it.
		if (previous != null) previous.track.setToTrack(length);
		if (next != null) next.track.setLength(length);
		requestIdle();
	}
	/**
	 * Sets the start value in the group and in the current entry
	 */
	public void setStartValue(int value)
	{
		this.source.setGroupPosition(value);
		// This throws if there is no current entry.
		this.current.position = value;
	}

	public void normalizeTempo()
	{
		int startTempo = getStart(false);
		double ratio = AudioMath.nearestPowerOfTwoRatio(getLength(), startTempo);
		// The start is rewritten from the length scaled by the AudioMath tempo ratio.
		setStartValue((int) (getLength() * ratio));
	}

	/**
	 * Sets the number of the clip in the mix (its entry's order, which getOrder reads)
	 */
	public void setVolume(int i)
	{
		model.setOrder(i);
	}
	/**
	 * Returns the group that provides the songs for this clip
	 */
	public EntryGroup getSource()
	{
		return source;
	}
	/**
	 * Performs the linking
	 */
	private void linkPieces() {
		headPart.owner = this;
		bodyPart.owner = this;
		tailPart.owner = this;
	}
	
	public void renderSection(int offset, int length, int factor) {
		this.bodyPart.render(offset, length, factor, 44100);
	}
	/**
	 * Renders the tail section of a clip
	 */
	public void renderTail(int pos, int offs, int length) {
		this.tailPart.render(pos, offs, length, 44100);
	}
	/**
	 * Renders the head section of a clip
	 * @param offset The position to start from
	 * @param length The length
	 */
	public void renderHead(int offset, int length)
	{
		this.headPart.render(offset, length, 0, 0);
	}
	/**
	 * Renders the head section again
	 * @param offset
	 * @param length
	 */
	public void renderHeadAgain(int offset, int length)
	{
		this.headPart.render(offset, length, 0, 0);
	}
	/**
	 * Clears the head only of the current clip.
	 */
	public void clearHead() {
		this.headPart.clear();
	}
	/**
	 * Clears all the buffers
	 */
	public void clearAll() {
		this.bodyPart.clear();
		this.headPart.clear();
		this.tailPart.clear();
	}
	/**
	 * Sets all the buffers in one operation
	 * @param headData The head data
	 * @param bodyData The body data
	 * @param tailData The data
	 */
	public void setBuffers(int[][] headData, int[][] bodyData, int[][] tailData) {
		this.headPart.setData(headData);
		this.bodyPart.setData(bodyData);
		this.tailPart.setData(tailData);
	}
	/**
	 * Loads the boundaries, settings, or even creates the defaults
	 */
	private void loadPieces() {
		MixCues cues = model.getCues();
		if (cues == null) return;
		// A model without cues keeps the default renderers set in the field initialisers.
		this.headPart = new WaveRenderer(cues.start, 0, 0);
		this.bodyPart = new WaveRenderer(cues.end, 0, LOOP_PART);
		if (cues.loop != null) this.tailPart = new WaveRenderer(cues.loop, LOOP_PART, TAIL_PART);
		// A count of 0 means the cues were never filled, so the defaults are derived from the beat
		// length.
		if (cues.count == 0) {
			// set default cues
			int len = getLength();
			this.headPart.initDefault(len);
			this.bodyPart.initDefault(len);
			if(this.tailPart!=null) this.tailPart.initDefault(len);
		}
	}
	/**
	 * Creates a default setting for the pieces of this clip
	 */
	public void createPieces() {
		LockHelper.releaseSharedLock();
		final MixCues cues = new MixCues();
		cues.setStart(new IndexArrays());
		cues.setEnd(new IndexArrays());
		cues.setLoop(new IndexArrays());
		this.headPart.setCues(cues.start,false);
		this.bodyPart.setCues(cues.end,true);
		this.tailPart.setCues(cues.loop,true);
		this.model.setCues(cues);
		// A count of 1 marks the cues as set, so loadPieces will not overwrite them with defaults.
		this.model.getCues().count = 1;
		LockHelper.startTiming();
	}
	/**
	 * Registers a boundary for every tempo cue (extent) of the model
	 */
	private void registerListeners() {
		for(Extent t : this.model.getEffects()) {
			this.listeners.add(new Boundary(this, t));
		}
	}
	/**
	 * Sets the output to the given entry
	 * @param entry
	 */
	public void setOutput(EntryInfo entry)
	{
		renderer.setFile(entry==null ? null : entry.file);
	}
	/**
	 * Renders the entire block
	 */
	public void renderBlock(RenderBuffer request)
	{
		final int blocksize = request.width;
		final int arraysize = PaletteProvider.settings.plane;
		renderer.loadAnalysis(isLooping(), PaletteProvider.settings.analysisMode);
		// The width of one block in pixels is the beat length times the renderer scale.
		final int offset = (int)(blocksize * renderer.scale);
		int linewidth = request.detail == -1 ? offset : (offset < request.detail ? offset : request.detail);
		// while starting a new line, we shift back one block
		request.srcOffset = -request.width; 
		// add a little slack so that the linewidth does not narrow the line too much
		final int samplecount = (renderer.samples == null) ? 3 : (int) (3 + renderer.samples.limit() / (renderer.scale * request.width));
		// Requests of 2048 blocks or more are not drawn at all; they are only marked as
		// overflowing.
		if (samplecount < 2048) {
			request.begin(samplecount, linewidth);
			final int[] line = new int[linewidth];
			// Blocks are rendered from last to first, reusing one line buffer that writeRow
			// consumes each time.
			for(int x=samplecount-1;x>=0 ;x--) {
				final int from = request.srcOffset + x * blocksize;
				final int to = request.srcOffset + (x+1) * blocksize;
				renderer.render(from, to, line, arraysize);
				request.writeRow(line, x, linewidth);
			}
			request.finish();
		} else {
			request.clearImage();
		}
		// The source is released after every block render, overflow or not.
		renderer.clearSource();
		request.count = samplecount;
	}
	/**
	 * Returns if the clip is looping or not
	 * @return whether the clip loops
	 */
	public boolean isLooping()
	{
		return model.notifyDirty();
	}
	
	/**
	 * Returns if this clip needs regeneration due to changes in the staging settings
	 */
	@Override
	public boolean needsRegeneration() {
		final RenderBuffer r = secondaryBuffer;
		return (secondaryBuffer == null || 
				getLength() != r.width ||
				RenderBuffer.DEFAULT_QUALITY != r.quality ||
				RenderBuffer.DEFAULT_DETAIL != r.detail ||
				PaletteProvider.palette.version != r.paletteVersion ||
				renderVersion != r.renderVersion);				
	}
	/**
	 * Brings the overview up to date
	 */
	@Override
	public void prepare() {
		if (needsRegeneration()) regenerate();
	}
	/**
	 * Regenerates the overview of the clip.
	 */
	@Override
	public void regenerate() {
		final RenderBuffer r = new RenderBuffer(this);
		r.width = getLength();
		r.detail = RenderBuffer.DEFAULT_DETAIL;
		r.quality = RenderBuffer.DEFAULT_QUALITY;
		r.paletteVersion = PaletteProvider.palette.version;
		r.renderVersion = renderVersion;
		this.renderBlock(r);
		releaseSecondary();
		secondaryBuffer = r;
	}
	/**
	 * Regenerates the expanded view of the clip when its settings changed.
	 */
	@Override
	public void regenerateExpanded() {
		final RenderBuffer r = this.primaryBuffer;
		if (this.primaryBuffer == null ||
				64 != r.detail ||
				getLength() != r.width ||
				PaletteProvider.palette.version != r.paletteVersion ||
				renderVersion != r.renderVersion) {
			final RenderBuffer r1 = new RenderBuffer(this);
			r1.paletteVersion = PaletteProvider.palette.version;
			r1.width = getLength();
			// The expanded view always uses a line width of 64 and zoom 1, and the check above
			// compares against those values.
			r1.detail = RenderBuffer.DEFAULT_DETAIL;
			r1.quality = RenderBuffer.DEFAULT_QUALITY;
			r1.renderVersion = renderVersion;
			this.renderBlock(r1);
			releasePrimary();
			this.primaryBuffer = r1;
		}
	}
	
	/**
	 * Requests that this clip will be adapted by the idle event handler. If it is already requested, this
	 * call will have no effect.
	 */
	@Override
	public void requestIdle() {
		// Repeated requests collapse into one scheduleIdle until the flag is reset.
		if (idle) return;
		idle = true;
		this.owner.scheduleIdle();
	}
	
	/**
	 * The flag starts false, so the requestIdle calls in the constructors schedule the first idle work.
	 */
	private boolean idle = false;
	/**
	 * Doing the clip idle work, at present this is updating the boundaries
	 */
	@Override
	public void doIdleWork() {
		idle = false;
		for(Object o : this.listeners) {
			Boundary boundary = (Boundary) o;
			boundary.update();
		}
	}
	/**
	 * Returns the absolute start position of the clip
	 * @return The start
	 */
	public int getStartPosition() {
		if (previous == null) return startOffset;
		if (previous.isLocked()) {
			int offset = getLength() * previous.beats;
			return startOffset - offset;
		} else {
			return startOffset - getLength() * previous.beats;
		}
	}
	/**
	 * Returns the absolute end position of the clip
	 * @return The end
	 */
	public int getEndPosition() {
		if (next == null) return startOffset + getLength() * this.beats;
		if (next.isLocked()) {
			final int offset = this.beats * getLength();
			final int offset2 = next.beats * next.rightSide.getLength();
			return startOffset + offset + offset2;
		} else return startOffset + (this.beats + next.beats) * getLength();
	}
	
	/**
	 * Disposes all the listeners
	 */
	public void disposeListeners() {
		for(Object o : this.listeners) {
			((Boundary)o).level.detach();
		}
		this.listeners.clear();
		this.sortedListeners.clear();
	}
	/**
	 * Update the neighbouring clips boundaries
	 */
	public void flushNeighbours() {
		if (next != null) next.updateBoundaries();
		if (previous != null) previous.updateBoundaries();
	}
	/**
	 * Adapts the tempo of this song to that of the other clip
	 * @param other
	 */
	public void matchTempo(Clip other) {
		int otherLength = other.getSampleCount();
		int bpm = getStart(true);
		// The power of two closest to the ratio between the two lengths. For example, 40000
		// against 10000 gives 2, so the length becomes 40000>>2 = 10000.
		int diff = (int) Math.round(Math.log((double)bpm/otherLength) / Math.log(2));
		setLength(diff>0 ? bpm>>diff : bpm << -diff);
	}
	public void locate(int pos, Position output) {
		int dpos = pos - startOffset;
		int length = getLength();
		int rbeat = dpos / length;
		int rpos = dpos - rbeat * length;
		
		if (dpos<0) {
			if (previous!=null && previous.isLocked()) {
				// prevBeats is negative, so the factor marks the start of the previous crossfade
				// before this clip.
				int prevBeats = -previous.beats;
				int factor = prevBeats * length;
				if (dpos < factor) {
					dpos -= factor;
					length = previous.leftSide.getLength();
					rbeat = dpos / length;
					rpos = dpos - rbeat * length;
					rbeat += prevBeats;
				}
			}
		} else if (rbeat >= this.beats && next != null && next.isLocked()) {
			int ownBeats = this.beats;
			int factor = ownBeats * length;
			if (dpos > factor) {
				dpos -= factor;
				length = next.rightSide.getLength();
				rbeat = dpos / length;
				rpos = dpos - rbeat * length;
				rbeat += ownBeats;
			}
		}
		// Java division rounds toward zero, so negative offsets are moved down by one beat to keep
		// rpos in the range 0 to length-1.
		if (rpos<0) {
			rbeat --;
			rpos+=length;
		}
		output.start = rbeat + offset;
		// The end is the fraction within the beat, scaled to Position.scale. For example, half a
		// beat gives 128 of 256.
		output.end = (int) (rpos * output.scale / length);
	}
}
