package org.elrotra.bpmdj.mixedit.editor.entries;

import java.io.File;

import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Information that has been collected about an entry, and
 * computed. Used to decide what to display.
 */
public class EntryInfo
  {
  /** the entry that this was taken from */
  public Entry entry;

  // -- informational --
  /** true if the file associated with this actually exists */
  public boolean fileExists;
  /** true if we're analyzed */
  public boolean analyzed;
  /** the enabled state of the entry */
  public boolean enabled;
  /** the sort flags */
  int flags;

  // -- We need some additional information to construct our labels --

  /** the length of this song in frames, up to which the last clip of a mix plays */
  public int tempo;
  /** the amount we need to scale the song */
  public float scale;
  /** the position in the group */
  public int position;
  /** the enabled flag of the entry when this was taken */
  public boolean wasEnabled;
  /** computed from the handle. The title of the song that we're handling */
  public String title;
  /** computed from the handle. The artist of the song that we're handling */
  public String artist;
  /** the local file of this entry */
  public File file;
  /** the path to which segment data is written */
  public String note;

  public String describe()
    {
    return entry.getSongPath();
    }

  EntryInfo(Entry entry)
    {
    this.entry = entry;
    this.position = entry.position;
    this.wasEnabled = entry.enabled;
    }

  /**
   * Initializes the flags
   */
  public void computeFlags()
    {
    // higher values are preferred when a group selects its best entry
    flags =
      (wasEnabled ? 8 : 0)
        | (enabled ? 0 : 4)
        | (fileExists ? 2 : 0)
        | (analyzed ? 1 : 0);
    title = entry.getTitle();
    artist = entry.getArtist();
    }

  @Override
  public String toString()
    {
    return describe();
    }

  /**
   * Returns the group id of the entry's group, not a tempo read from the song.
   */
  public int getTempo()
    {
    // Groups are keyed by this id, which the registry treats as a tempo.
    return entry.group.groupId;
    }

  public Track getSong()
    {
    return entry.handle;
    }

  public Track getResolvedSong()
    {
    return entry.song;
    }

  /**
   * refresh the information by refreshing the entire entry set
   */
  protected void refresh()
    {
    entry.refreshGroup();
    }

  /**
   * Returns true if the file exists but has not been analyzed yet.
   * @return the status of the item is that of waiting for analysis
   */
  public boolean isPendingAnalysis()
    {
    return fileExists && !analyzed;
    }

  /**
   * Returns true if the entry was analyzed but its file does not exist
   * @return true if the file is missing
   */
  public boolean isAnalyzedWithoutFile()
    {
    return analyzed && !fileExists;
    }

  /**
   * Returns true if the file was unavailable and that it hasn't been
   * analyzed neither.
   * @return the file was unavailable
   */
  public boolean isUnavailable()
    {
    return !analyzed && !fileExists;
    }

  /**
   * Returns true if the file is analyzed and that it exists
   * but that it's currently flagged as disabled
   * @return true if the file was disabled
   */
  public boolean isDisabled()
    {
    return !enabled && fileExists && analyzed;
    }

  /**
   * Returns true if the file is ready for play
   * @return true if the file is ready for play, false otherwise
   */
  public boolean isReady()
    {
    return enabled && fileExists && analyzed;
    }
  }
