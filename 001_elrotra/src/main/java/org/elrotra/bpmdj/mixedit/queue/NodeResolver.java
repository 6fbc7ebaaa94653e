/*
 * Finds or creates Track records keyed by directory node and file name, and maps between an MP3
 * track and its .bpmdj1 companion. Directory nodes come from a FileNodeCache. Tracks are found by
 * seekExact on nodesByKey, whose directory and tags fields each call overwrites, and by owner
 * through the line index in results. resolveAll turns a scanner's parallel file and name lists
 * into tracks in the same order.
 */
package org.elrotra.bpmdj.mixedit.queue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenFactory;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenLineComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenLineKeyComparator;
import org.elrotra.buffer.ByteString;
import org.elrotra.lock.LockHelper;

public class NodeResolver {
    final NodeList tree;

    FileNodeCache fileCache;
    private FileTokenKeyComparator nodesByKey;
    FileTokenLineKeyComparator results;

	public NodeResolver(NodeList aRoot) {
		tree = aRoot;
		NodeTable dirs = FileNode.manager;
        fileCache = new FileNodeCache(dirs);
		FileTokenComparator c = FileTokenFactory.comparator;
		nodesByKey = new FileTokenKeyComparator(c);
		FileTokenLineComparator r = FileTokenFactory.lineComparator;
		results = new FileTokenLineKeyComparator(r);
	}

	/**
	 * Splits at the last separator: "/m/a/x.mp3" gives directory "/m/a/" and name "x.mp3"; with no
	 * separator the directory string is empty and getNodeByPath returns null.
	 */
	private Track findByPath(String aFileName) {
		int tagStart = aFileName.lastIndexOf(File.separator);
        String path = aFileName.substring(0, tagStart + 1);
        String tags = aFileName.substring(tagStart + 1);
        FileNode node = fileCache.getNodeByPath(path);
        return findOrCreate(node, tags);
	}

	/**
	 * A miss takes Track.current() and gives it this directory and name, so callers get a track
	 * either way; findExisting does the same lookup without that fallback.
	 */
	private Track findOrCreate(FileNode node, String aTag) {
		nodesByKey.directory.setValue(node);
		nodesByKey.tags.set(new ByteString(aTag));
		Track n = (Track) nodesByKey.seekExact();
		if (n == null) {
			n = Track.current();
			n.setDirectoryAndTags(node, nodesByKey.tags);
		}
		return n;
	}

  /**
   * Sets the line key to coloumn and returns the first track advance yields that isOwnedBy c, or
   * null when none does.
   */
  public Track findForTarget(Conduit c, int coloumn) {
    results.endLine = coloumn;
    results.reset();
    Track n;
    while ((n = (Track) results.advance()) != null) {
      if (n.isOwnedBy(c)) return n;
    }
    return null;
  }

  /**
   * A trackNumber of 0 sets the end line to 0, so the returned track reports no target.
   */
  public Track create(Conduit c, String anAbsolutePath, String aTag, int trackNumber) {
    FileNode dir = fileCache.getNodeForFile(c, anAbsolutePath);
    if (dir == null) return null;
    Track n = findOrCreate(dir, aTag);
    n.setEndLine(trackNumber);
    return n;
  }

  /**
   * Drops the last seven characters, the length of ".bpmdj1", so "x.mp3.bpmdj1" maps to "x.mp3";
   * aKey's name must end in that suffix.
   */
  public Track findMp3Of(Track aKey) {
    String tags = NodeList.stripBpmdjSuffix(aKey.getTags().toString());
    FileNode ref = aKey.getDirectoryNode();
    return findExisting(ref, tags);
  }

  public Track findOrCreateMp3Of(Track aKey) {
    String tags = NodeList.stripBpmdjSuffix(aKey.getTags().toString());
    FileNode dir = aKey.getDirectoryNode();
    return findOrCreate(dir, tags);
  }

    public Track findBpmdjOf(Track aNode) {
        String tags = aNode.getTags().toString() + ".bpmdj1";
        return findExisting(aNode.getDirectoryNode(), tags);
    }

    public Track findOrCreateBpmdjOf(Track aNode) {
        String tags = aNode.getTags().toString() + ".bpmdj1";
        return findOrCreate(aNode.getDirectoryNode(), tags);
    }

    private Track findExisting(FileNode ref, String tags) {
        nodesByKey.directory.setValue(ref);
        nodesByKey.tags.set(new ByteString(tags));
        return (Track) nodesByKey.seekExact();
    }

  public Track resolvePath(String aPath) {
    LockHelper.releaseSharedLock();
    Track res = findByPath(aPath);
    LockHelper.startTiming();
    return res;
  }

  /**
   * An IOException is printed and yields null instead of a track.
   */
  public Track resolveFile(File f) {
    String absolutePath = null;
    try {
      absolutePath = f.getCanonicalPath();
    } catch (IOException ex) {
      ex.printStackTrace();
      return null;
    }
    return resolvePath(absolutePath);
  }

  public Track[] resolveAll(ArrayList files, ArrayList names, DirectoryScanner scanner) {

    Track[] nodes = new Track[names.size()];
    FileNode[] fileNodes = fileCache.getNodesForFiles(files, scanner);
    int last = -1;
    for (int j = 0; j < nodes.length; ) {
      FileNode directory = fileNodes[j];
      String name = (String) names.get(j);
      LockHelper.releaseSharedLock();
      Track r = findOrCreate(directory, name);
      LockHelper.startTiming();
      nodes[j++] = r;
      int percent = (j + 1) * 100 / nodes.length;
      if (percent != last) {
        if (scanner != null) scanner.setResolving(percent);
        last = percent;
      }
    }

    return nodes;
  }

  /**
   * A null tags key seeks to the first track of the directory; the loop stops at the first track
   * from another directory.
   */
  public ArrayList listEntries(FileNode toList) {
    ArrayList results = new ArrayList();
    nodesByKey.directory.setValue(toList);
    nodesByKey.tags.set((ByteString) null);
    nodesByKey.seekFirst();
    Track n;
    while ((n = (Track) nodesByKey.advance()) != null) {
      if (n.getDirectoryIndex() != toList.index) return results;
      results.add(n);
    }
    return results;
  }
}
