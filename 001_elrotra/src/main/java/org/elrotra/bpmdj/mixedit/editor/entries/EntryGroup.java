package org.elrotra.bpmdj.mixedit.editor.entries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.events.Observable2;
import org.elrotra.lock.LockTiming;

/**
 * A group of queue entries that share the same group id.<br/>
 *
 */
public class EntryGroup extends Observable2
  {
  /** the index of this group */
  public final int groupId;

  /** the entries of the group, keyed by track index */
  private final TreeMap entries = new TreeMap();

  /**
   * Keyed by track index, so a second entry with the same index replaces the earlier one.
   */
  private void addEntry(Entry e)
    {
    synchronized (entries)
      {
      entries.put(e.handle.index, e);
      }
    }

  /**
   * @return a label that describes this group
   */
  public String getTitle()
    {
    // Returns only the titles when no artist is known, otherwise "titles - artists".
    String title = getTitles();
    String artists = getArtists();
    return artists == null || artists.length() == 0 ? title
      : title + " - " + artists;
    }

  /**
   * @return a string that contains all of the titles of the songs
   */
  public String getTitles()
    {
    // A TreeSet drops duplicates and sorts, so equal titles across entries appear once in order.
    TreeSet titles = new TreeSet();
    synchronized (entries)
      {
      for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
        Entry entry = (Entry) it.next();
        String title = entry.getTitle();
        if (title != null && !title.isEmpty()) titles.add(title);
        }
      }
    return NumberFormatter.join(titles, "/", null);
    }

  /**
   * @return a string that contains all of the artists for the songs
   */
  public String getArtists()
    {
    TreeSet artists = new TreeSet();
    synchronized (entries)
      {
      for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
        Entry entry = (Entry) it.next();
        String artist = entry.getArtist();
        if (artist != null && !artist.isEmpty()) artists.add(artist);
        }
      }
    return NumberFormatter.join(artists, "/", null);
    }

  /**
   * @return the paths of all songs within this group
   */
  public String getPaths()
    {
    TreeSet paths = new TreeSet();
    synchronized (entries)
      {
      for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
        Entry entry = (Entry) it.next();
        String path = entry.getSongPath();
        // Entries without a resolved song give an empty path and are left out.
        if (path.isEmpty()) continue;
        paths.add(path);
        }
      }
    return NumberFormatter.join(paths, "\n", null);
    }

  /**
   * @return the flagged items of the group: those on the beatgraph track (the item's position)
   *         whose index is the group id, as a mix entry keeps it (CueFactory.createGadget)
   */
  public static ArrayList itemsOf(int groupId)
    {
    return EditorContext.primary.cueIndex.findAll(groupId);
    }

  /**
   * @return the labels of the resolved tracks queued in the given group,
   *         prefixed with their cluster name when clustered
   */
  public static final TreeSet trackLabels(EntryGroup group)
    {
    // Items whose track does not resolve to an mp3 are left out.
    LockTiming.acquireTimed();
    try
      {
      final EditorContext ctx = EditorContext.primary;
      ArrayList items = itemsOf(group.groupId);
      TreeSet labels = new TreeSet();
      for (Iterator it = items.iterator(); it.hasNext();)
        {
        FlaggedItem item = (FlaggedItem) it.next();
        Track track = item.getElement();
        Track r = ctx.nodeResolver.findMp3Of(track);
        if (r == null) continue;
        String label = r.toString();
        if (r.hasTarget())
          label = "[" + r.getTarget().getServerConnection().getName() + "] " + label;
        labels.add(label);
        }
      return labels;
      }
    finally
      {
      LockTiming.releaseTimed();
      }
    }

  /**
   * Returns a string with all of the positions that each song
   * part of this block expects.
   *
   * @return a string with positions
   */
  public String getPositions()
    {
    // Positions are compared as formatted strings, so the order is textual and duplicates
    // collapse. An entry's position is its measure length in frames (four beats at 44.1 kHz),
    // shown as its tempo.
    TreeSet positions = new TreeSet();
    synchronized (entries)
      {
      for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
        Entry entry = (Entry) it.next();
        positions.add(NumberFormatter.format(AudioMath.tempoFromPeriod(entry.position / 4f, 44100f)));
        }
      }
    return NumberFormatter.join(positions, "/", null);
    }

  /**
   * Creates a new group that keeps track of the queued items
   *
   * @param groupId the id of the group
   */
  EntryGroup(int groupId)
    {
    this.groupId = groupId;
    }

  /**
   * Loads the queued items of this group as entries.
   *
   * @param ctx the editor context that we are part of
   */
  void loadEntries(EditorContext ctx)
    {
    LockTiming.acquireTimed();
    // Entries are added to or replace the existing map; nothing is removed here, so items that
    // left the queue stay until removeEntriesFor runs.
    ArrayList queued = itemsOf(groupId);
    boolean change = false;
    synchronized (entries)
      {
      for (Iterator it = queued.iterator(); it.hasNext();)
        {
        FlaggedItem item = (FlaggedItem) it.next();
        Track track = item.getElement();
        if (track.hasTarget())
          {
          ServerConnection cluster = findCluster(track.getTarget());
          // A clustered track without a live connection is skipped, but change is still set.
          if (cluster != null)
            addEntry(new ClusterEntry(ctx, this, cluster, item));
          }
        else
          addEntry(new PlainEntry(ctx, this, item));
        change = true;
        }
      }
    LockTiming.releaseTimed();
    if (change) notifyChanged();
    }

  /**
   * Add all of the cluster entries for the specified connection.
   *
   * @param ctx  the context that we're editing and that will be used to
   *             resolve stuff
   * @param conn a server connection
   */
  public void addClusterEntries(EditorContext ctx, ServerConnection conn)
    {
    // Only tracks belonging to this connection's conduit are added.
    ArrayList queued = itemsOf(groupId);
    boolean change = false;
    final Conduit conduit = (Conduit) conn.conduitHolder.getValue();
    synchronized (entries)
      {
      for (Iterator it = queued.iterator(); it.hasNext();)
        {
        FlaggedItem entry = (FlaggedItem) it.next();
        Track e = entry.getElement();
        if (!e.isOwnedBy(conduit)) continue;
        addEntry(new ClusterEntry(ctx, this, conn, entry));
        change = true;
        }
      }
    if (change) notifyChanged();
    }

  public void addClusterEntry(EditorContext ctx, ServerConnection cluster, FlaggedItem item)
    {
    LockTiming.acquireTimed();
    addEntry(new ClusterEntry(ctx, this, cluster, item));
    LockTiming.releaseTimed();
    notifyChanged();
    }

  private ServerConnection findCluster(Conduit conduit)
    {
    if (conduit == null) return null;
    ServerConnection conn = conduit.getServerConnection();
    return conn;
    }

  public void addPlainEntry(EditorContext ctx, FlaggedItem item)
    {
    addEntry(new PlainEntry(ctx, this, item));
    notifyChanged();
    }

  /**
   * Copies the entries under the lock so createInfo, which may send requests, runs without holding
   * it.
   */
  private LinkedList snapshotEntries()
    {
    LinkedList entries = new LinkedList();
    synchronized (this.entries)
      {
      entries.addAll(this.entries.values());
      }
    return entries;
    }

  /**
   * Selects the entry whose information has the highest flags.
   *
   * @param requireEnabled true if we only consider enabled elements
   * @return an entry that possibly contains information of interest for this group
   */
  public EntryInfo selectBest(boolean requireEnabled)
    {
    return selectBest(requireEnabled, false);
    }

  /**
   * Selects the local (not clustered) entry whose information has the highest flags.
   *
   * @param requireEnabled true if we only consider enabled elements
   * @return the local info with the highest flags, or null
   */
  public EntryInfo getLocal(boolean requireEnabled)
    {
    return selectBest(requireEnabled, true);
    }

  private EntryInfo selectBest(boolean requireEnabled, boolean localOnly)
    {
    EntryInfo best = null;
    final LinkedList snapshot = snapshotEntries();
    for (Iterator it = snapshot.iterator(); it.hasNext();)
      {
      Entry entry = (Entry) it.next();
      if (requireEnabled && !entry.enabled) continue;
      if (localOnly && entry instanceof ClusterEntry) continue;
      EntryInfo info = entry.createInfo();
      if (info == null) continue;
      // A strict greater-than keeps the first entry among equal flags, in track index order.
      if (best == null || info.flags > best.flags) best = info;
      }
    return best;
    }

  /**
   * Selects the cluster entry whose information has the highest flags.
   *
   * @return the remote info with the highest flags, or null
   */
  public RemoteEntryInfo findBestCluster()
    {
    RemoteEntryInfo best = null;
    final LinkedList snapshot = snapshotEntries();
    for (Iterator it = snapshot.iterator(); it.hasNext();)
      {
      Entry entry = (Entry) it.next();
      if (!(entry instanceof ClusterEntry)) continue;
      // The cast relies on ClusterEntry.createInfo always returning a RemoteEntryInfo.
      RemoteEntryInfo info = (RemoteEntryInfo) entry.createInfo();
      if (info == null) continue;
      if (best == null || info.flags > best.flags) best = info;
      }
    return best;
    }

  /**
   * Sets the position of all songs of this group to the specified
   * value.
   *
   * @param newPos the new position
   */
  public void setGroupPosition(int newPos)
    {
    synchronized (entries)
      {
      for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
        Entry entry = (Entry) it.next();
        // Runs with the entries lock held; ClusterEntry.setPosition sends over the network during
        // this time.
        entry.setPosition(newPos);
        }
      }
    }

  /**
   * Removes all entries that are related to the server connection.
   *
   * @param server the server connection
   */
  public void removeEntriesFor(ServerConnection server)
    {
    boolean change = false;
    synchronized (entries)
      {
      // collect the indices of the cluster entries of this server
      LinkedList rel = new LinkedList();
      for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
        Entry entry = (Entry) it.next();
        if (!(entry instanceof ClusterEntry)) continue;
        ClusterEntry c = (ClusterEntry) entry;
        if (c.cluster != server) continue;
        rel.add(c.handle.index);
        }
      // and remove them
      if (rel.size() > 0)
        {
        for (Iterator it = rel.iterator(); it.hasNext();)
          {
          Integer i = (Integer) it.next();
          entries.remove(i);
          }
        change = true;
        }
      }
    if (change) notifyChanged();
    }

  /**
   * Whether this group has any items in it or not
   * @return true if the group has entries, false otherwise
   */
  public boolean hasEntries()
    {
    // Read without the entries lock.
    return entries.size() > 0;
    }
  }
