/*
 * Modification time and readability captured for one found file during a scan.
 */
package org.elrotra.bpmdj.mixedit.queue;

final class FileStamp {
  long lastModified;
  boolean readable;

  public FileStamp(long lc, boolean p) {
    this.lastModified = lc;
    this.readable = p;
  }
}
