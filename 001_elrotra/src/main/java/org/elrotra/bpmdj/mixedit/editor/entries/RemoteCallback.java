/*
 * Scheduled task tied to one RemoteEntryInfo: once that info's file transfer reports completion,
 * it stores the transfer's target file and refreshes the info's group.
 */
package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.events.ScheduledTask;

class RemoteCallback extends ScheduledTask
  {

  final RemoteEntryInfo owner;

  RemoteCallback(RemoteEntryInfo owner)
    {
    super();
    this.owner = owner;
    }

  @Override
  public void execute()
    {
    if (owner.remoteJob == null) return;
    if (!owner.remoteJob.isComplete()) return;
    owner.file = owner.remoteJob.getTargetFile();
    // re-sort the thing
    owner.refresh();
    }

  }
