package org.elrotra.bpmdj.mixedit.editor.entries;

import java.io.File;
import java.io.IOException;

import org.elrotra.bpmdj.mixedit.conduit.FileTransfer;
import org.elrotra.bpmdj.mixedit.conduit.UnavailableException;
import org.elrotra.bpmdj.mixedit.decode.SeekTable;
import org.elrotra.bpmdj.mixedit.beatgraph.SegmentMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.SixIntMessage;
import org.elrotra.events.ScheduledTask;

/**
 * This entry keeps track of the status that the remote
 * computer gave us
 */
public class RemoteEntryInfo extends EntryInfo
  {
  boolean requested = false;
  FileTransfer remoteJob;
  private final ScheduledTask callback;

  RemoteEntryInfo(Entry entry)
    {
    super(entry);
    // Remote entries always start as enabled; the cluster reply fills in the other fields later.
    this.callback = new RemoteCallback(this);
    this.enabled = true;
    }

  public void applyAnalysis(SixIntMessage msg)
    {
    // A file only counts as present when the remote side reports it and the resolved song is
    // clustered. The scale is a fixed-point value, for example 32767 / 65535 ≈ 0.5.
    fileExists = msg.third != 0 && getResolvedSong().hasTarget();
    analyzed = msg.fourth != 0;
    scale = msg.fifth / 65535f;
    tempo = msg.sixth;
    computeFlags();
    refresh();
    }

  public void writeMetadata(SegmentMessage msg)
    {
    SeekTable table = new SeekTable(msg);
    try
      {
      // note must hold the target path before this runs, or new File throws.
      File f = new File(note);
      table.save(f);
      }
    catch (IOException ex)
      {
      ex.printStackTrace();
      }
    refresh();
    }

  public ClusterEntry getClusterEntry()
    {
    return (ClusterEntry) entry;
    }

  @Override
  public String toString()
    {
    return getClusterEntry().getClusterName() + ":" + super.toString();
    }

  /**
   * Schedules remote analysis
   */
  public void scheduleAnalysis()
    {
    // A song without a remote number (end line 0) is skipped, and the requested flag makes sure
    // the request is sent at most once for each info.
    if (getResolvedSong().getEndLine() == 0) return;
    if (requested) return;
    requested = true;
    getClusterEntry().cluster.sendEntryInfo(this);
    }

  public void startRemoteJob()
    {
    // Starts at most one transfer, and none once a local file is known.
    if (file != null || remoteJob != null) return;
    try
      {
      File tmp = File.createTempFile("remote-bg", "");
      remoteJob = new FileTransfer(entry.handle, tmp.toString());
      remoteJob.addObserver(callback);
      }
    catch (IOException | UnavailableException ex)
      {
      ex.printStackTrace();
      }
    }

  public boolean isMetadataReady()
    {
    // it is if we have no analysis yet
    if (!analyzed) return true;
    // or that it is if we have the file
    if (file != null) return true;
    // or not
    startRemoteJob();
    return false;
    }

  }
