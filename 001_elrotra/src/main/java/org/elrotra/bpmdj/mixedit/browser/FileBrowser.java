package org.elrotra.bpmdj.mixedit.browser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.MixEditorRegistry;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditor;
import org.elrotra.bpmdj.mixedit.beatgraph.Directory;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.bpmdj.mixedit.queue.FileNodeCache;
import org.elrotra.bpmdj.mixedit.queue.NodeTable;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowGraph;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowVisitor;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.LinearCell;

/**
 * The filebrowser allows entries to be selected from different folders
 */
public class FileBrowser extends Pane implements FlowVisitor {
	SongSelector owner;
	private ScheduledTask refresher = new RefreshTask(this);
	/**
	 * Have we already loaded the filebrowser?
	 */
	boolean loaded;
	/**
	 * Optional listener for directory changes
	 */
	DirectoryListener listener;
	/**
	 * The list
	 */
	CandidateListView list = new CandidateListView();
	/**
	 * If there is a pathbar, this must be its path view
	 */
	private PathBar pathView;

	/**
	 * The currently selected directory
	 */
	private File directory;

	/**
	 * The list of entries
	 */
	private ArrayList<BrowserEntry> entries = new ArrayList<BrowserEntry>();

	/**
	 * @return the path of the current directory
	 */
	public String getDirectory() {
		// Throws if the directory is unset; the constructor sets it before any caller can use
		// this.
		return directory.toString();
	}

	/**
	 * Shows or hides the browser and activates or deactivates it accordingly
	 * 
	 * @param shown
	 *            whether the browser is shown
	 */
	public void setShown(boolean shown) {
		setVisible(shown);
		if (shown)
			activate();
		else
			deactivate();
	}

	void enqueue(Track track) {
		// The shared lock is released around the queue change and timing restarts afterwards; both
		// calls must stay paired.
		LockHelper.releaseSharedLock();
		EditorContext.primary.trackIndex.add(track);
		AppContext.database.finish(-2);
		LockHelper.startTiming();
	}

	void replaceQueue(Track track) {
		LockHelper.releaseSharedLock();
		// Clearing first makes the given track the only entry left in the queue.
		MixEditNode.editor.clear();
		EditorContext.primary.trackIndex.add(track);
		AppContext.database.finish(-2);
		LockHelper.startTiming();
	}

	/**
	 * Updates all the counts visible in the browser
	 */
	final void updateCounts() {
		// Directory entries get queued and failed counts from the registry; track entries copy
		// status and error. The list is redrawn only if something changed.
		if (directory == null) return;
		boolean changed = false;
		for (BrowserEntry entry : entries) {
			if (entry.isDir) {
				int count = MixEditorRegistry.activeEditor.sizeOf(entry.directory, false);
				if (entry.queuedCount != count) {
					entry.queuedCount = count;
					changed = true;
				}
				count = MixEditorRegistry.activeEditor.sizeOf(entry.directory, true);
				if (entry.failedCount != count) {
					entry.failedCount = count;
					changed = true;
				}
			} else {
				changed |= entry.updateFrom(MixEditorRegistry.activeEditor.trackFor(entry.file));
			}
		}
		if (changed) list.refreshCells();
	}

	/**
	 * Activates the file browser
	 */
	void activate() {
		if (!loaded) {
			// The observer is added on the first activation only, so each load registers it once;
			// deactivate removes it.
			MixEditorRegistry.activeEditor.addObserver(refresher);
			navigateTo(AppContext.database.mixTrack.getTitle());
		}
		loaded = true;
		if (listener != null) listener.directoryChanged();
	}

	/**
	 * Deactivates the file browser
	 */
	void deactivate() {
		if (loaded) {
			MixEditorRegistry.activeEditor.removeObserver(refresher);
		}
		loaded = false;
	}

	/**
	 * Enter the given directory
	 * 
	 * @param fullPath
	 *            the directory to enter
	 */
	void enterEntry(Directory fullPath) {
		changeDirectory(new File(fullPath.getNames().toString()));
	}

	/**
	 * Navigate to the given full path
	 * 
	 * @param file
	 *            the path to go to. The browser will try to find the closest
	 *            directory it can reach
	 */
	public void navigateTo(String file) {
		if (file == null) return;
		File f = new File(file);
		// Walks up to the nearest existing directory; for example, a deleted /a/b/c lands on /a/b
		// if that still exists.
		while (f != null && (!f.exists() || !f.isDirectory())) {
			f = f.getParentFile();
		}
		if (f == null) return;
		changeDirectory(f);
	}

	/**
	 * Change directory to the given directory
	 * 
	 * @param newDir
	 *            the new directory
	 */
	void changeDirectory(File newDir) {
		File old = directory;
		try {
			// If canonicalisation fails, the previous directory is kept, but reload still runs.
			this.directory = newDir.getCanonicalFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (pathView != null) pathView.setPath(directory.toString());
		if (listener != null) listener.directoryChanged();
		reload(old);
		updateCounts();
	}

	public void setPathView(PathBar pathView) {
		this.pathView = pathView;
		this.pathView.navigator = this;
		// The browser's directory is already set by the constructor, so the bar starts with a real
		// path.
		this.pathView.setPath(directory.toString());
	}

	public void setListener(DirectoryListener l) {
		this.listener = l;
	}

	/**
	 * Creates a browser that starts in the current working directory
	 * 
	 * @param owner
	 *            the song selector this browser belongs to
	 */
	public FileBrowser(SongSelector owner) {
		this.owner = owner;
		list.setCellFactory(new Callback<CandidateListView, LinearCell>() {
			@Override
			public LinearCell call(CandidateListView param) {
				return new BrowserCell(FileBrowser.this, (CandidateListView) param);
			}
		});
		list.setItemSource(this);
		// Starts in the working directory; this must run before setPathView is called.
		changeDirectory(new File("."));
		list.setCellHeight(100);
		getChildren().add(list);
	}

	@Override
	protected void layoutChildren() {
		list.resize(this.getWidth(), this.getHeight());
	}

	/**
	 * Reload the list
	 * 
	 * @param old
	 *            the previous directory, selected again if it is listed
	 */
	private void reload(File old) {
		// list() is null for an unreadable directory; the loop below then leaves only the ".."
		// entry.
		String[] list = directory.list();
		entries.clear();
		// Releases the shared lock for the lookups and editor batch below; startTiming after
		// finish restores timing.
		LockHelper.releaseSharedLock();
		NodeTable db = Directory.manager;
		FileNodeCache cg = new FileNodeCache(db);
		FileNode currentDir = cg.getNodeByFile(directory);
		File oImage = directory.getParentFile();
		BrowserEntry oldEntry = null;
		if (oImage != null) {
			entries.add(new BrowserEntry(cg.getNodeByFile(oImage), ".."));
		}
		// the subdirectories are handed to the editor in one batch
		MixEditorRegistry.activeEditor.reset();
		if (list != null) {
			for (String name : list) {
				File f = new File(directory, name);
				if (f.isDirectory()) {
					FileNode dir = cg.getNodeByFile(f);
					MixEditorRegistry.activeEditor.addFilter(dir);
					BrowserEntry e = new BrowserEntry(dir, name);
					// Remembers the directory just left so it can be selected and scrolled to
					// after the sort.
					if (f.equals(old)) {
						oldEntry = e;
					}
					entries.add(e);
				} else if (name.toLowerCase().endsWith(".mp3")) {
					Track directory = EditorContext.primary.nodeResolver.resolveFile(new File(this.directory, name));
					entries.add(new BrowserEntry(directory, name));
				}
			}
		}
		MixEditorRegistry.activeEditor.setLimit(currentDir.index);
		LockHelper.startTiming();
		// the ".." entry, if present, stays on top
		Collections.sort(entries.subList(oImage != null ? 1 : 0, entries.size()));
		this.list.syncItemSource();
		if (oldEntry != null) {
			this.list.setSelectedItem(oldEntry);
			this.list.scrollTo(entries.indexOf(oldEntry));
		} else {
			this.list.scrollTo(0);
		}
	}

	@Override
	public boolean visitKey(Object key, FlowGraph graph) {
		int index = entries.indexOf(key);
		if (index == -1) return false;
		visitRange(index, graph);
		return true;
	}

	@Override
	public void visitRange(int index, FlowGraph graph) {
		/*
		 * Make the index correct
		 */
		if (index < 0) index = 0;
		// An empty list gives index -1 here; setRange then receives a negative start.
		if (index >= entries.size()) index = entries.size() - 1;
		/*
		 * Add the visible range.
		 */
		graph.setRange(index, entries.size());
		for (int i = graph.lowerBound; i < graph.upperBound; i++) {
			graph.addOrUpdate(entries.get(i), i);
		}
	}
}
