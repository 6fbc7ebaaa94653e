/*
 * Panel that downloads every song of the current mix session that is not already on disk from
 * remote clusters into a local folder, one song at a time. Pressing OK subscribes an observer to
 * each entry's group. Each group notification and each transfer update calls processNextItem,
 * which skips local files, counts unfound songs and starts at most one pair of transfers: audio
 * plus beat data. A completed pair is imported into the editor before the next item is tried. Once
 * nothing is pending or running, a summary of counts is shown; a totalCount of -1 marks the idle
 * state that the buttons test.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.process.analysis.FileProcessor;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.conduit.FileTransfer;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.conduit.UnavailableException;
import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.controls2.RangeSlider;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.strings.S;

public class DownloadDialog extends ClosablePanel {
	private final Button okButton = new Button();
	private final Button cancelButton = new Button();
	private final RangeSlider downloadedBar = new RangeSlider(false);
	private final RangeSlider sizeBar = new RangeSlider(false);
	private final Label statusLabel = new Label();
	private final Label pathLabel = new Label();
	/**
	 * Relative folder that every download lands under; the description label also shows it.
	 */
	private String targetDir;
	/**
	 * -1 while idle; otherwise the number of session entries queued, which is the denominator of
	 * the progress bar.
	 */
	private int totalCount = -1;
	private int notFoundCount = 0;
	/**
	 * Entries skipped because a local file already exists.
	 */
	int localCount = 0;
	/**
	 * Transfer pairs that were stopped or whose import threw; a stop while diskFull is set is not
	 * counted here.
	 */
	int failedCount = 0;
	/**
	 * Set once either transfer ends in STATE_FAILED, and it stays set until resetState; while set,
	 * the pending queue is emptied so no further transfer starts.
	 */
	boolean diskFull;
	/**
	 * Observer hooked onto each pending entry group; any change there reruns processNextItem.
	 */
	private final ScheduledTask itemListener = new ProcessNextHandler(this);
	/**
	 * EntryGroup objects still to be checked; processNextItem removes each one as it handles it.
	 */
	private final ArrayList pendingItems = new ArrayList();
	/**
	 * Non-null while a transfer pair is active, which blocks any new transfer from starting.
	 */
	FileTransfer musicDownload;
	/**
	 * Beat data transfer started together with the audio transfer and written beside it with a
	 * .bpmdj1 suffix.
	 */
	FileTransfer metaDownload;
	private final ScheduledTask transferListener = new TransferProgressHandler(
			this);

	public DownloadDialog(MainWindow window) {
		super(window, S.activity_label_download);

		this.targetDir = "." + File.separator + "Downloaded";
		String download_description = S.download_description;
		pathLabel.setText(String.format(download_description, this.targetDir));

		HBox.setHgrow(downloadedBar, Priority.ALWAYS);
		HBox.setHgrow(sizeBar, Priority.ALWAYS);

		ObservableList children = this.getChildren();

		children.add(this.pathLabel);
		children.add(LabelFactory.createLabel(S.songs_to_download));

		children.add(downloadedBar);
		children.add(statusLabel);
		children.add(sizeBar);

		this.downloadedBar.setMaxWidth(Double.MAX_VALUE);
		this.sizeBar.setMaxWidth(Double.MAX_VALUE);

		// Caps the status label at the width of the path label.
		this.statusLabel.maxWidthProperty().bind(this.pathLabel.widthProperty());

		HBox buttons = new HBox(5.0D);
		buttons.getChildren().addAll(new Node[] { this.cancelButton,
				this.okButton });
		children.add(buttons);

		this.okButton.setText(S.ok);
		this.okButton.setOnMousePressed((event) -> {
			onOkClicked();
		});
		this.cancelButton.setText(S.cancel);
		this.cancelButton.setOnMousePressed((event) -> {
			onCancelClicked();
		});

		// Hiding the popup cancels transfers and unhooks observers before closing.
		this.popup.setOnHiding((event) -> {
			showIdleState();
			close();
		});
	}

	/**
	 * While idle, Cancel closes the panel; during a run it stops everything and returns to the
	 * idle state without closing.
	 */
	public void onCancelClicked() {
		if (totalCount == -1) {
			close();
		} else {
			showIdleState();
		}
	}

	/**
	 * Returns to the idle layout: only OK is shown, and both bars and the status text are empty.
	 */
	private void showIdleState() {
		resetState();
		updateProgress();
		statusLabel.setText("");
		LabelFactory.setShown(cancelButton, false);
		LabelFactory.setShown(okButton, true);
		sizeBar.setValue(0.0);
		sizeBar.setLabel("");
	}

	/**
	 * Unhooks the item observer from each queued group before forgetting the groups, so later
	 * group changes no longer call processNextItem.
	 */
	private void detachPendingItems() {
		for (EntryGroup item : (ArrayList<EntryGroup>) pendingItems) {
			item.removeObserver(itemListener);
		}

		pendingItems.clear();
	}

	/**
	 * Cancels both transfers, drops their observers and clears all counters; totalCount goes back
	 * to -1, so the next OK starts a new run.
	 */
	private void resetState() {
		if (musicDownload != null) {
			musicDownload.removeObserver(transferListener);
			musicDownload.cancel();
			musicDownload = null;
		}
		if (metaDownload != null) {
			metaDownload.removeObserver(transferListener);
			metaDownload.cancel();
			metaDownload = null;
		}

		detachPendingItems();
		totalCount = -1;
		notFoundCount = 0;
		failedCount = 0;
		localCount = 0;
		this.diskFull = false;
	}

	/**
	 * The first press starts the download and swaps OK for Cancel; after a finished run, when
	 * totalCount is no longer -1, OK only closes.
	 */
	public void onOkClicked() {
		if (this.totalCount == -1) {
			LabelFactory.setShown(cancelButton, true);
			LabelFactory.setShown(okButton, false);
			startDownload();
		} else {
			close();
		}
	}

	private void startDownload() {
		queueItems(AppContext.mixController.session);
	}

	/**
	 * Queues one entry group per mix entry and counts it into totalCount, then subscribes to the
	 * group; nothing is processed here, so the first group notification is what drives
	 * processNextItem.
	 */
	private void queueItems(Song songs) {
		totalCount = 0;

		// Registry access sits between releaseSharedLock and startTiming, the same pairing that
		// moveFiles uses.
		LockHelper.releaseSharedLock();
		for (MixEntry i : (Iterable<MixEntry>) songs) {
			totalCount++;
			EntryGroup item = EntryRegistry.getOrCreateGroup(i.getBeat());
			pendingItems.add(item);
			item.addObserver(itemListener);
		}
		LockHelper.startTiming();

		// The bar runs from 0 to totalCount; with an empty session both ends are 0.
		downloadedBar.setRange(0.0, totalCount);
	}

	/**
	 * Goes through the pending items until one of them needs a transfer.
	 */
	final void processNextItem() {
		// Only one transfer pair runs at a time; a later notification or transfer update resumes
		// the scan.
		if (musicDownload != null) {
			/***********************************
			 * Only a single download is allowed
			 **********************************/
			return;
		}

		// The index steps back after each removal so the element that shifts into slot i is not
		// skipped.
		for (int i = 0; i < pendingItems.size(); i++) {
			EntryGroup item = (EntryGroup) pendingItems.get(i);

			EntryInfo local = item.getLocal(false);
			if (local != null && local.fileExists) {
				localCount++;
				pendingItems.remove(i--);
				updateProgress();
				continue;
			}

			// From here on the item leaves the queue whatever happens; a missing or unavailable
			// best cluster only raises notFoundCount.
			RemoteEntryInfo remote = item.findBestCluster();
			updateProgress();
			pendingItems.remove(i--);
			if (remote == null || remote.isUnavailable()) {
				notFoundCount++;
				continue;
			}

			/************
			 * Start a new transfer
			 ***********/
			startTransfer(item, remote);
			// Returning right after the start makes the remaining items wait until this pair
			// settles.
			return;
		}

		// Reached only when the loop emptied the queue without starting a transfer.
		checkComplete();
	}

	/**
	 * The summary appears only when the queue is empty and both transfer fields are null, so a
	 * finishing pair brings it up through onTransferProgress.
	 */
	private void checkComplete() {
		if (this.pendingItems.size() != 0) {
			return;
		}

		if (musicDownload != null) {
			return;
		}

		if (metaDownload != null) {
			return;
		}

		showSummary();
	}

	private void updateProgress() {
		if (totalCount == -1) {
			downloadedBar.setLabel("");
			downloadedBar.setValue(0.0);
		} else {
			// An item counts as done once it is out of the queue, even while its transfer is still
			// running; for example 10 queued with 7 pending shows 3/10.
			int done = totalCount - pendingItems.size();
			downloadedBar.setLabel(done + "/" + totalCount);
			downloadedBar.setValue(done);
		}
	}

	private void startTransfer(EntryGroup group, RemoteEntryInfo remote) {
		// Stops watching this group so that its changes no longer trigger processNextItem.
		group.removeObserver(itemListener);
		ServerConnection connection = remote.getClusterEntry().cluster;
		String path = remote.describe();

		path = this.sanitizePath(path);
		String targetBase = path + ".bpmdj1";
		String prepend = "";

		File target;
		File targetBaseFile;
		// pick a random prefix until neither file exists yet
		for (;;) {
			target = new File(this.targetDir, prepend + path);
			targetBaseFile = new File(this.targetDir, prepend + targetBase);
			if (!target.exists() && !targetBaseFile.exists()) {
				break;
			}

			// The prefix is glued onto the relative path string rather than added as a folder, so
			// artist/song.mp3 becomes, say, 4217artist/song.mp3; the loop retries until both names
			// are free.
			prepend = "" + AppContext.random.nextInt(100000);
		}

		String statePart1 = String.format(S.downloading_from,
				connection.getName(), remote.describe());
		statusLabel.setText(statePart1);
		new File(target.getParent()).mkdirs();
		new File(targetBaseFile.getParent()).mkdirs();

		// If either transfer cannot be created, an audio transfer already made is cancelled, the
		// item counts as not found and the scan moves on to the next item.
		try {
			this.musicDownload = new FileTransfer(remote.getResolvedSong(),
					target.toString());
			this.metaDownload = new FileTransfer(remote.getSong(),
					targetBaseFile.toString());
		} catch (UnavailableException e) {
			e.printStackTrace();
			if (this.musicDownload != null) {
				this.musicDownload.cancel();
				this.musicDownload = null;
			}
			notFoundCount++;
			processNextItem();
			return;
		}

		// Both transfers report to one observer, so onTransferProgress always handles the pair
		// together.
		this.musicDownload.addObserver(transferListener);
		this.metaDownload.addObserver(transferListener);
	}

	/**
	 * Turns a remote description into a relative path: backslashes become slashes, colons become
	 * spaces, and empty, . and .. segments are dropped. For example C:\music\..\a.mp3 becomes C
	 * /music/../a.mp3 and then C /music/a.mp3.
	 */
	private String sanitizePath(String path) {
		path = path.replace('\\', '/');
		path = path.replace(':', ' ');
		StringBuilder result = new StringBuilder();
		for (String part : path.split("/")) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) {
				continue;
			}
			if (result.length() > 0) {
				result.append('/');
			}
			result.append(part);
		}
		return result.toString();
	}

	/**
	 * Runs on every update from either transfer. It refreshes the size bar from the summed sizes
	 * and bytes written. If either transfer still reports running, both are cancelled and dropped;
	 * if both are complete, the files are imported. Then processNextItem looks for more work or
	 * leads to the summary.
	 */
	final void onTransferProgress() {
		// Updates that arrive after the pair was dropped are ignored.
		if (musicDownload == null) {
			return;
		}

		long totalSize = musicDownload.getSize() + metaDownload.getSize();
		long written = musicDownload.bytesWritten + metaDownload.bytesWritten;
		sizeBar.setLabel(NumberFormatter.format((double) written) + "/"
				+ NumberFormatter.format((double) totalSize));
		sizeBar.setRange(0.0, (int) totalSize);
		sizeBar.setValue((int) written);
		if (musicDownload.isRunning() || metaDownload.isRunning()) {
			// A STATE_FAILED on either side marks the disk as full, and that case is not added to
			// failedCount.
			diskFull |= musicDownload.state == FileTransfer.STATE_FAILED
					|| metaDownload.state == FileTransfer.STATE_FAILED;

			if (!diskFull) {
				failedCount++;
			}

			musicDownload.cancel();
			metaDownload.cancel();
			metaDownload.removeObserver(transferListener);
			musicDownload.removeObserver(transferListener);
			musicDownload = null;
			metaDownload = null;

			// With a full disk the remaining queue is dropped, so processNextItem below finds
			// nothing and the summary follows.
			if (diskFull) {
				detachPendingItems();
			}

		} else if (musicDownload.isComplete() && metaDownload.isComplete()) {
			musicDownload.removeObserver(transferListener);
			metaDownload.removeObserver(transferListener);

			// An import error counts as a failure; the transfer fields are cleared in either case.
			try {
				moveFiles(new File(musicDownload.targetPath), new File(
						metaDownload.targetPath));
			} catch (IOException e) {
				failedCount++;
				musicDownload.cancel();
				metaDownload.cancel();
			}
			musicDownload = null;
			metaDownload = null;
		}

		this.processNextItem();
	}

	/**
	 * Imports a finished pair into the editor. It resolves both files to tracks and prepares the
	 * audio source, then reads the beat file header to locate its beatgraph track. It fills the
	 * cache with the restored data and registers a flagged entry, which joins that index's group
	 * only if such a group already exists.
	 */
	private void moveFiles(File music, File meta) throws IOException {
		LockHelper.releaseSharedLock();
		EditorContext context = EditorContext.primary;
		Track musicT = context.nodeResolver.resolveFile(music);
		Track beatT = context.nodeResolver.resolveFile(meta);
		musicT.refresh();
		beatT.refresh();
		FileProcessor.prepareSource(musicT);
		GraphId beatTrackr = AudioFile.readHeader(
				beatT.getFile(), true);
		BeatgraphTrack localBeatTrack = context.cueLocator.locate(new Gadget(beatTrackr.fileSize, beatTrackr.modified, beatTrackr.created, beatTrackr.accessed));
		AudioFile restoredData = new AudioFile(beatT.getFile(), true);
		context.cache.compute(localBeatTrack.index, restoredData);
		FlaggedItem newEntry = FlaggedItem.registry.findOrCreate(beatT, localBeatTrack);
		newEntry.applyFile(restoredData);

		EntryGroup group = EntryRegistry.getGroup(localBeatTrack.index);
		if (group != null) {
			group.addPlainEntry(context, newEntry);
		}
		LockHelper.startTiming();
	}

	/**
	 * Adds one line for each nonzero count and one if the disk was full; when every count is zero,
	 * the status label keeps its previous text.
	 */
	private void showSummary() {
		updateProgress();
		LabelFactory.setShown(cancelButton, false);
		LabelFactory.setShown(okButton, true);
		sizeBar.setValue(0.0);
		sizeBar.setLabel("");
		String summary = "";
		if (localCount > 0) {
			summary = summary
					+ String.format(S.songs_were_local, localCount)
					+ "\n";
		}

		if (notFoundCount > 0) {
			summary = summary
					+ String.format(S.songs_not_found, notFoundCount)
					+ "\n";
		}

		if (failedCount > 0) {
			summary = summary
					+ String.format(S.songs_interrupted, failedCount)
					+ "\n";
		}

		if (this.diskFull) {
			summary = summary + S.disk_full + "\n";
		}

		if (summary.length() > 0) {
			this.statusLabel.setText(summary);
		}

	}
}
