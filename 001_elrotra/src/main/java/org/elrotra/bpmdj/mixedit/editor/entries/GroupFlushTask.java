/*
 * Takes group ids off the registry's dirty queue until take returns null, and reloads the entries
 * of each id whose group is still cached, skipping the rest.
 */
package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.events.ScheduledTask;

/**
 * Reloads the entries of the groups whose items changed
 */
final class GroupFlushTask extends ScheduledTask
  {
  @Override
  public void execute()
    {
    Integer tempo;
    while ((tempo = (Integer) EntryRegistry.dirtyQueue.take()) != null)
      {
      EntryGroup g = EntryRegistry.getGroup(tempo);
      if (g == null) continue;
      g.loadEntries(EditorContext.primary);
      }
    }
  }
