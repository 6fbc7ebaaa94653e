package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.events.TrackInfo;

/**
 * A row within a group of queued entries.
 * <p/>
 * The UI does not show entries directly; it shows
 * <code>EntryInfo</code> objects created from them.
 */
public abstract class Entry
  {
  /** the track that this entry manages */
  protected final Track handle;
  /** the group that we're part of */
  public final EntryGroup group;
  /** the position in the queue */
  public int position;
  /** true if the entry is enabled, false otherwise */
  boolean enabled;
  /** the title of the song */
  public String title;
  /** the name of the artist of the song */
  public String artist;
  /** the resolved song - may be null */
  Track song;

  /**
   * Title and artist stay null when the song does not resolve or has no token; the getters then
   * fall back to the song's file and directory names.
   */
  Entry(EditorContext ctx, EntryGroup group, FlaggedItem item)
    {
    this.group = group;
    this.handle = item.getElement();
    this.song = ctx.nodeResolver.findMp3Of(handle);
    if (song != null)
      {
      Mp3Token tok = ctx.analysisRunner.analyze(song);
      if (tok != null)
        {
        this.title = tok.getPath();
        this.artist = tok.getLabel();
        }
      }
    // the song's measure length in frames, which FlaggedItem keeps as its page count
    this.position = item.getPages();
    // The enabled state is taken from the value returned by flushUpdates.
    this.enabled = item.flushUpdates();
    }

  public String getTitle()
    {
    return title == null || title.length() == 0 ? TrackInfo.displayName(song) : title;
    }

  public String getArtist()
    {
    return artist == null || artist.length() == 0 ? TrackInfo.parentDirName(song) : artist;
    }

  /**
   * @return the label of the song that we're handling
   */
  public String getSongPath()
    {
    if (song == null) return "";
    return song.toString();
    }

  /**
   * Sets the position of this entry.
   *
   * @param newPos the new position
   */
  public abstract void setPosition(int newPos);

  /**
   * Creates the information object that describes this entry.
   *
   * @return an entry info object
   */
  public abstract EntryInfo createInfo();

  /**
   * Notifies the group that this entry changed.
   */
  public void refreshGroup()
    {
    group.notifyChanged();
    }
  }
