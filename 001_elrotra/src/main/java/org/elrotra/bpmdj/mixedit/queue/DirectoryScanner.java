/*
 * Walks a directory tree for MP3 and .bpmdj1 files, turns each found file into a stored Track with
 * its timestamp and readability, then refreshes stored tracks under the same root that this scan
 * missed. scan sets the root and recursion; runScan calls scanDirectory, which fills the parallel
 * lists files, names and stamps, and NodeResolver.resolveAll then maps those lists to Tracks in
 * the same order. Progress is published through the state fields and notifyChanged for observers
 * while the scan runs.
 */
package org.elrotra.bpmdj.mixedit.queue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryFactory;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenFactory;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenKeyComparator;
import org.elrotra.buffer.ByteString;
import org.elrotra.events.Observable2;
import org.elrotra.lock.LockHelper;

public final class DirectoryScanner extends Observable2 {
    // listing results
    private final ArrayList files = new ArrayList() /* File */,
                names = new ArrayList() /* String */,
                stamps = new ArrayList() /* FileStamp */,
                unreadable = new ArrayList() /* File */;
    /**
     * Canonical paths already entered during the current walk; checking it before descending stops
     * a link back to an ancestor from looping forever.
     */
    private final TreeSet/*<String>*/ visited = new TreeSet();
    private static int progressInterval = 100;
    boolean recursive;
    private String rootPath;

    // flags to accompany a state change
    public int state = 0, scanned = 0;
    /**
     * Percentage for states 2 and 3 and zero for state 5; state 0 is set by reset, 1 idle, 2
     * progress, 3 resolving, 4 finishing, 5 loading.
     */
    private int stateArg;

    /**
     * Each state setter returns early when state and its argument are unchanged, so observers hear
     * only real transitions; setIdle also zeroes the entry counter.
     */
    void setIdle() {
    	if (state == 1 && scanned == 0) return;
        state = 1;
        scanned = 0;
        notifyChanged();
    }

    void setProgress(int aPercent) {
        if (state == 2 && stateArg == aPercent) return;
        state = 2;
        stateArg = aPercent;
        notifyChanged();
    }

    void setResolving(int aPercent) {
        if (state == 3 && stateArg == aPercent) return;
        state = 3;
        stateArg = aPercent;
        notifyChanged();
    }

    void setFinishing() {
        if (state == 4) return;
        state = 4;
        notifyChanged();
    }

    void setLoading() {
        if (state == 5 && stateArg == 0) return;
        state = 5;
        stateArg = 0;
        notifyChanged();
    }

    void reset() {
        state = 0;
        notifyChanged();
    }

    /**
     * When root is not a directory this returns before clearing, so the lists from the previous
     * scan stay in place.
     */
    private void scanDirectory(File root) {
        Services.logger.logFsStart(root);
        if (!root.isDirectory()) return;
        files.clear();
        names.clear();
        stamps.clear();
        unreadable.clear();
        visited.clear();
        setIdle();
        scanTree(root);
        visited.clear();
    }

    /**
     * Canonicalizing first means one directory reached by two spellings is visited once; a path
     * that cannot be canonicalized goes to unreadable.
     */
    private void scanTree(final File deeper) {
        File directory;
        try {
            String path = deeper.getCanonicalPath();
            if (visited.contains(path)) return;
            visited.add(path);
            directory = new File(path);
        } catch (IOException exc) {
            unreadable.add(deeper);
            return;
        }

        final ArrayList directories = new ArrayList();
        // This local array shadows the field, which is why matches are added through this.files;
        // list returns null for a directory it cannot read, and then nothing is recorded.
        final String[] files = directory.list();
        if (files == null) return;
        directory.canWrite();
        for (int f = 0; f < files.length; f++) {
            scanned++;
            if (scanned % progressInterval == 0) notifyChanged();
            File d = new File(directory, files[f]);
            if (d.canRead()) {
                if (d.isDirectory()) {
                    directories.add(d);
                } else {
                    if (isMp3OrBpmdj(files[f])) {
                        FileStamp stamp = new FileStamp(d.lastModified(), d.canRead());
                        // The same directory object is added for every match in one directory,
                        // which lets FileNodeCache.getNodesForFiles reuse one lookup for a run of
                        // entries by identity.
                        this.files.add(directory);
                        this.names.add(files[f]);
                        this.stamps.add(stamp);
                    }
                }
            } else {
                if (d.isDirectory()) unreadable.add(d);
            }
        }
        if (scanned != 0) notifyChanged();
        if (recursive) {
            Iterator it = directories.iterator();
            while (it.hasNext()) {
                File dir = (File) it.next();
                scanTree(dir);
            }
        }
    }

    private boolean isMp3OrBpmdj(String name) {
        return Track.isMp3Name(name) || name.endsWith(".bpmdj1");
    }

    public Track[] scan(String path, boolean recursive) {
        if (!path.endsWith(File.separator)) path += File.separator;
        rootPath = path;
        this.recursive = recursive;
        return runScan();
    }

    /**
     * Walks directory nodes in name order from aPath, recursively while names start with aPath,
     * otherwise only the exact name. For root /music/ a recursive walk takes /music/a/ and stops
     * at /musicx/, which is why scan appends the separator. Within each directory only up-to-date
     * tracks are kept.
     */
    ArrayList collectEntries(String aPath, boolean recursive) {
        ByteString p2 = new ByteString(aPath);
        ArrayList result = new ArrayList();
        DirectoryComparator c1 = DirectoryFactory.comparator;
        DirectoryKeyComparator dk = new DirectoryKeyComparator(c1);
        FileTokenComparator c2 = FileTokenFactory.comparator;
        FileTokenKeyComparator fk = new FileTokenKeyComparator(c2);
        dk.names.set(p2);
        dk.seekFirst();
        FileNode node;
        while ((node = (FileNode) dk.advance()) != null) {
            if (recursive) {
                ByteString fn = node.getNames();
                if (!fn.startsWith(p2)) return result;
            } else {
                if (node.getNames().compareTo(p2) != 0) return result;
            }
            fk.directory.setValue(node);
            fk.seekFirst();
            Track n;
            while ((n = (Track) fk.advance()) != null) {
                if (n.getDirectoryIndex() != node.index) break;
                if (n.isUpToDate()) result.add(n);
            }
        }
        return result;
    }

    /**
     * stamps.get(i) pairs with nodes[i] because resolveAll returns one Track per name in list
     * order. stampByIndex records which tracks this scan found, so only unseen tracks without a
     * target get refresh, which marks vanished files stale.
     */
    private Track[] runScan() {
        scanDirectory(new File(rootPath));
        Track[] nodes = EditorContext.primary.nodeResolver.resolveAll(files, names, this);
        setFinishing();

        // now reset the timestamps & readable flags
	LockHelper.releaseSharedLock();
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].setTimestamp(((FileStamp) stamps.get(i)).lastModified);
            nodes[i].setUpToDate_(((FileStamp) stamps.get(i)).readable);
        }
	LockHelper.startTiming();

        setLoading();
        // refresh the known entries below the root that have no target and were not found by this scan
        TreeMap stampByIndex = new TreeMap();
        for (int i = 0; i < nodes.length; i++)
          stampByIndex.put(nodes[i].index, stamps.get(i));

	LockHelper.releaseSharedLock();

        Iterator it = collectEntries(rootPath, recursive).iterator();
        while (it.hasNext()) {
            Track n = (Track) it.next();
            if (!n.hasTarget() && !stampByIndex.containsKey(n.index)) n.refresh();
        }

	LockHelper.requestExclusive();
        LockHelper.startTiming();

        Services.logger.logFsDone(scanned);
        reset();
        return nodes;
    }

}
