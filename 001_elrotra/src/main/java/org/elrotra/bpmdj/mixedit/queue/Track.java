/*
 * Stored track for one file, named by its directory node and file name, holding the file's
 * modification time and a stale bit in bit 0 of the start line. refresh compares the disk against
 * the record and updates it; hasTarget and getTarget read the end line and the directory node's
 * parent.
 */
package org.elrotra.bpmdj.mixedit.queue;

import java.io.File;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.beatgraph.FileToken;
import org.elrotra.lock.LockHelper;

public class Track extends FileToken {
  private final int staleFlag = 1;

  public Track() {
  }

  /**
   * The stored track with the given record id.
   */
  public static Track get(int id) {
    return (Track) manager.get(id);
  }

  /**
   * Every stored track, in the order of the primary index. All records of the track store are
   * tracks, since its factory makes nothing else.
   */
  @SuppressWarnings("unchecked")
  public static Iterable<Track> all() {
    return (Iterable<Track>) (Iterable<?>) manager.getPrimaryIndex();
  }

  /**
   * Lowercases only the tail, so ext must be lowercase: "SONG.MP3" matches ".mp3", and a name
   * shorter than ext gives false rather than an exception.
   */
  private static boolean endsWithIgnoreCase(String str, String ext) {
    int ofs = str.length() - ext.length();
    return ofs >= 0 && str.substring(ofs).toLowerCase().equals(ext);
  }

  private boolean nameEndsWith(String extension) {
    return Track.endsWithIgnoreCase(getTags().toString(), extension);
  }

  static boolean isMp3Name(String aName) {
    return endsWithIgnoreCase(aName, ".mp3");
  }

  public boolean refreshAll() {
    return nameEndsWith(".mp3");
  }

  public boolean isBpmdjFile() {
    return nameEndsWith(".bpmdj1");
  }

  /**
   * Clears bit 0 and sets it again only when stale: a start line of 6 becomes 7 for false and
   * stays 6 for true, leaving other bits alone.
   */
  void setUpToDate_(boolean upToDate) {
    int nFlags = this.getStartLine() & ~staleFlag;
    if (!upToDate) {
      nFlags |= staleFlag;
    }
    this.setStartLine(nFlags);
  }

  boolean isUpToDate() {
    return (this.getStartLine() & staleFlag) != staleFlag;
  }

  /**
   * Whether the staleFlag bit marks this track as not up to date.
   */
  public boolean isMarked() {
    return !this.isUpToDate();
  }

  public boolean refreshUpToDate() {
    this.refresh();
    return this.isUpToDate();
  }

  /**
   * A readable file whose time differs from the record, or a stale record, gets the new time and
   * is marked current; a missing or unreadable file marks the record stale once, and later calls
   * change nothing.
   */
  public void refresh() {
    File file = getFile();
    if (file.exists() && file.canRead()) {
      long f = file.lastModified();

      if (f != getTimestamp() || !isUpToDate()) {
        LockHelper.releaseSharedLock();
        super.setTimestamp(f);
        setUpToDate_(true);
        LockHelper.startTiming();
      }
    } else {
      if (isUpToDate()) {
        LockHelper.releaseSharedLock();
        this.setUpToDate_(false);
        LockHelper.startTiming();
      }
    }
  }

  /**
   * Skips the store when the time is unchanged, so rescanning untouched files writes nothing.
   */
  @Override
  public void setTimestamp(long aTimestamp) {
    if (aTimestamp == getTimestamp()) return;
    LockHelper.releaseSharedLock();
    super.setTimestamp(aTimestamp);
    LockHelper.startTiming();
  }

  // Deletes the file and refreshes the state of this track
  public void deleteAndRefresh() {
    File file = getFile();
    file.delete();
    this.refresh();
  }

  public File getFile() {
    return new File(this.getDirectoryNode().toString(), this.getTags().toString());
  }

  @Override
  public String toString() {
    return this.getFile().toString();
  }

  public String getDirectory() {
    return this.getDirectoryNode().toString();
  }

  public boolean hasTarget() {
    return this.getEndLine() != 0;
  }

  /**
   * Requires a nonzero end line, so a track without a target matches no conduit.
   */
  public boolean isOwnedBy(Conduit c) {
    return this.getEndLine() != 0 && this.getTarget() == c;
  }

  public Conduit getTarget() {
    return this.getDirectoryNode().getParentNode();
  }
}
