/*
 * Looks up or creates the directory node for a path, optionally qualified by a Conduit, through
 * one reusable key on DirectoryFactory.comparator whose fields each call overwrites.
 */
package org.elrotra.bpmdj.mixedit.queue;

import java.io.File;
import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryFactory;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryKeyComparator;
import org.elrotra.buffer.ByteString;
import org.elrotra.lock.LockHelper;

public class FileNodeCache {
  final NodeTable nodeTable;
  private DirectoryKeyComparator query;

  public FileNodeCache(NodeTable aNodeTable) {
    this.nodeTable = aNodeTable;
    DirectoryComparator c = DirectoryFactory.comparator;
    this.query = new DirectoryKeyComparator(c);
  }

  public FileNode getNodeByPath(String aPath) {
    return this.getNodeForFile(null, aPath);
  }

  /**
   * An empty path returns null. Without info a trailing separator is added, so "/m/a" and "/m/a/"
   * find the same node; with info the path is used as given. On a miss the node from
   * FileNode.current() is updated with path and info.
   */
  public FileNode getNodeForFile(Conduit info, String aPath) {
    String path = aPath;
    if (path.length() == 0) return null;
    if (info == null && !path.endsWith(File.separator)) {
      path = path + File.separator;
    }
    LockHelper.releaseSharedLock();
    this.query.names.set(new ByteString(path));
    this.query.info.setValue(info);
    FileNode result = (FileNode) this.query.seekExact();
    if (result == null) {
      result = FileNode.current();
      result.update(path, info);
    }
    LockHelper.startTiming();
    return result;
  }

  public FileNode getNodeByFile(File aFile) {
    return this.getNodeByPath(aFile.toString());
  }

  /**
   * Consecutive entries that are the same File object share one lookup, so the scanner's grouped
   * list costs one query per directory; the scanner hears progress only when the percentage
   * changes.
   */
  public FileNode[] getNodesForFiles(ArrayList files, DirectoryScanner scanner) {
    FileNode[] fileNodes = new FileNode[files.size()];
    int s2 = 0;
    File last = null;
    FileNode lastFileNode = null;
    for (int j = 0; j < fileNodes.length; ) {
      File f = (File) files.get(j);
      if (f == last) {
        fileNodes[j++] = lastFileNode;
      } else {
        last = f;
        LockHelper.releaseSharedLock();
        lastFileNode = getNodeByFile(f);
        fileNodes[j++] = lastFileNode;
        LockHelper.startTiming();
      }
      int percent = (j + 1) * 100 / fileNodes.length;
      if (percent != s2) {
        if (scanner != null) scanner.setProgress(percent);
        s2 = percent;
      }
    }

    return fileNodes;
  }
}
