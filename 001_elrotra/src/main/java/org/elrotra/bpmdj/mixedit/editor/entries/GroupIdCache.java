package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.cache3.StrongHashTable;

final class GroupIdCache extends StrongHashTable
  {
  /**
   * @param e the group of which we want the key
   * @return the key of the group
   */
  protected int keyOf(EntryGroup e)
    {
    // The cache key is the group id.
    return e.groupId;
    }

  @Override
  protected int hashOf(Object ke)
    {
    return keyOf((EntryGroup) ke);
    }
  }
