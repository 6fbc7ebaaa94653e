package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.util.collections.KeyedCache;

final class GroupIdCache extends KeyedCache<EntryGroup>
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
  protected int extractKey(Object ke)
    {
    return keyOf((EntryGroup) ke);
    }
  }
