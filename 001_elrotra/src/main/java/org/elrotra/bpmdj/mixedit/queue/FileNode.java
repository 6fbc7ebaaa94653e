/*
 * Directory node whose text form is its stored names string.
 */
package org.elrotra.bpmdj.mixedit.queue;

import org.elrotra.bpmdj.mixedit.beatgraph.Directory;

public class FileNode extends Directory {
  public FileNode() {
  }

  @Override
  public String toString() {
    return this.getNames().toString();
  }
}
