package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.bpmdj.mixedit.audio.ClusterRequest;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.beatgraph.PositionRecord;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.lock.LockHelper;

/**
 * An entry that can be analyzed remotely
 */
public class ClusterEntry extends Entry
  {
  /** the cluster instance that we're using */
  public ServerConnection cluster;
  private RemoteEntryInfo cachedInfo;

  ClusterEntry(EditorContext ctx, EntryGroup group, ServerConnection conn, FlaggedItem item)
    {
    super(ctx, group, item);
    this.cluster = conn;
    }

  /**
   * Creates the remote entry info once and asks the cluster to fill it in.
   * @return an EntryInfo that supplies information to the caller
   */
  @Override
  public EntryInfo createInfo()
    {
    // The info is created once and reused, so the request to the cluster is sent only on the first
    // call.
    if (cachedInfo != null) return cachedInfo;
    cachedInfo = new RemoteEntryInfo(this);
    ClusterRequest r = CueFactory.requestFor(group.groupId);
    cluster.sendRequest(r, cachedInfo);
    return cachedInfo;
    }

  /**
   * @return the name that we're assigned in the cluster
   */
  public String getClusterName()
    {
    return cluster.getName();
    }

  /**
   * Stores a new position, both at the remote side and locally.
   * @param newPos the new position of the track.
   */
  @Override
  public void setPosition(int newPos)
    {
    if (newPos == position) return;
    if (handle == null) return;
    position = newPos;

    // The shared lock is released while the update is sent, and timing is started again
    // afterwards.
    LockHelper.releaseSharedLock();

    // and update the remote side
    PositionRecord u = new PositionRecord();
    u.beat = newPos;
    u.bar = handle.getEndLine();
    cluster.send(u);

    // update local side
    FlaggedItem item = EditorContext.primary.cueIndex.find(group.groupId, handle.index);
    // The local item may no longer be queued, in which case only the remote side is updated.
    if (item != null) item.setVoice(newPos);
    LockHelper.startTiming();
    }
  }
