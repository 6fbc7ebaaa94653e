package org.elrotra.bpmdj.mixedit.process.analysis;

import java.io.File;
import java.io.IOException;

import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.application.MixerBinding;
import org.elrotra.bpmdj.mixedit.application.MixerChannel;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.decode.Mp3Cache;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.b.tags.TrackTags;
import org.elrotra.lock.LockHelper;

/**
 * The FileProcessor's job is to keep the BPMDJ files in the tree in line with
 * their mp3 counterparts
 */
public class FileProcessor extends MixerChannel {

	private MixerBinding binding;

	public FileProcessor() {
		super("File Processor");
		binding = createSelection(Track.manager);
	}

	@Override
    public void execute() {
		binding.load(100);
		for (Object o : binding.selectedItems) {
			Track t = (Track) o;
			// Tracks that already have a target are skipped. Otherwise the track is treated as a
			// source when refreshAll succeeds, or as a target when it is a bpmdj file.
			if (t.hasTarget())
				continue;
			LockHelper.releaseSharedLock();
			if (t.refreshAll()) {
				prepareSource(t);
				Track target = EditorContext.secondary.nodeResolver.findOrCreateBpmdjOf(t);
				processPair(t, target);
			} else if (t.isBpmdjFile()) {
				Track source = EditorContext.secondary.nodeResolver.findOrCreateMp3Of(t);
				processPair(source, t);
			}
			LockHelper.startTiming();
		}
		binding.commit();
	}

	public static void prepareSource(Track t) {
		if (t.refreshUpToDate()) {
			Mp3Token e = SongAnalyzer.lookup(t);
			// The token's length field holds the file's last-modified time, so tags are read again
			// only when the mp3 has changed since it was last seen.
			if (e.getLength() != t.getTimestamp()) {
				Services.logger.logId3(t.getFile());
				File file = t.getFile();
				TrackTags tags = new TrackTags();
				// Reading tags touches the file, so it runs outside the
				// releaseSharedLock/startTiming pair; the token is updated after the lock state is
				// restored.
				LockHelper.startTiming();
				Mp3Cache.readTags(file.toString(), tags);
				LockHelper.releaseSharedLock();
				e.setPathAndLabel(tags.title, tags.artist);
				e.setLength(t.getTimestamp());
			}
		}
	}

	private void processPair(Track source, Track target) {
		if (!source.refreshUpToDate()) {
			// the source file doesn't exist anymore -> we drop the BPMDJ file
			FlaggedItem.registry.removeAll(target);
			return;
		}
		if (target.refreshUpToDate()) {
			FlaggedItem item = EditorContext.secondary.cueIndex.findFirst(target);
			// A reload is needed when there is no cue entry, when the file changed since it was
			// loaded, or when the analysis of its beat graph (kept under the item's position) is no
			// longer cached.
			boolean needsUpdate = item == null
					|| item.getTimestamp() != target.getTimestamp()
					|| !EditorContext.secondary.cache.contains(item.getPosition());
			if (!needsUpdate)
				EditorContext.secondary.trackIndex.cancel(source);
			else {
				File file = target.getFile();
				Services.logger.logBackground(file);
				// the bpmdj file is there
				try {
					GraphId gid = AudioFile.readHeader(file, true);
					if (gid != null) {
						BeatgraphTrack beatGraph = EditorContext.secondary.cueLocator.locate(new Gadget(gid.fileSize, gid.modified, gid.created, gid.accessed));
						AudioFile audioFile = new AudioFile(file, true);
						EditorContext.secondary.cache.compute(beatGraph.index, audioFile);
						item = FlaggedItem.registry.findOrCreate(target, beatGraph);
						item.applyFile(audioFile);
						item.setTimestamp(target.getTimestamp());
					} else {
						// the file didn't contain headers
						processFailed(target);
					}
				} catch (IOException e) {
					// there was a failure reading the bpmdj file
					e.printStackTrace();
				}
			}
		} else {
			// A missing target queues the source, except when it earlier failed as "Track too
			// long".
			EditorContext.secondary.trackIndex.addOrRetry(source);
		}
	}

	private void processFailed(Track target) {
		target.deleteAndRefresh();
		FlaggedItem.registry.removeAll(target);
	}

	/**
	 * Queues the tracks among the fileNodes that have no bpmdj file yet
	 */
	public static void scheduleMissing(Track[] fileNodes) {
		// Uses a fresh context instead of the shared ones, with its own lookup objects.
		EditorContext copy = new EditorContext();
		for (Track t : fileNodes) {
			if (!t.hasTarget() && t.refreshAll()) {
				LockHelper.releaseSharedLock();
				if (t.refreshUpToDate()
						&& !copy.nodeResolver.findOrCreateBpmdjOf(t).getFile().exists()) {
					MixEditNode mixEdit = copy.trackIndex.find(t);
					// Queues when there is no entry or the entry is at 0..254. Failed (-1) and
					// taken (255) entries are left alone.
					if (mixEdit == null || mixEdit.getPosition() >= 0 && mixEdit.getPosition() < 255)
						copy.trackIndex.add(t);
				}
				LockHelper.startTiming();
			}
		}
	}
}
