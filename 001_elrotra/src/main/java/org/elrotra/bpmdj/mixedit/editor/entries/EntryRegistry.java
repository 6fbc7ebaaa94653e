package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.cache3.StrongHashTable;
import org.elrotra.events.ObservableSortedSet;

/**
 * Keeps the entry groups, keyed by their group id.
 */
public class EntryRegistry
  {

  /**
   * The cache of entries associated with the group ids
   */
  final static StrongHashTable groupCache = new GroupIdCache();

  private static RegistryLock registryLock = new RegistryLock();

  /**
   * Ids of groups whose items were modified. They are reloaded
   * when the queue notifies its observers.
   */
  final static ObservableSortedSet dirtyQueue = new ObservableSortedSet();

  /**
   * Returns the group with the specified id, creating and loading
   * it if it doesn't exist yet.
   *
   * @param tempo the tempo (id) of the group that we want
   *              to be returned.
   * @return the group with that id
   */
  public static EntryGroup getOrCreateGroup(int tempo)
    {
    // Creating and caching the group happens under the cache lock, but loading happens outside it,
    // so another caller can get a group whose entries are not loaded yet.
    EntryGroup g;
    synchronized (groupCache)
      {
      EntryGroup result = (EntryGroup) groupCache.get(tempo);
      if (result != null) return result;
      g = new EntryGroup(tempo);
      groupCache.put(g);
      }
    g.loadEntries(EditorContext.primary);
    return g;
    }

  public static EntryGroup getGroup(int tempo)
    {
    synchronized (groupCache)
      {
      return (EntryGroup) groupCache.get(tempo);
      }
    }

  public static void addClusterEntry(EditorContext ctx, ServerConnection cluster, FlaggedItem item)
    {
    EntryGroup group;
    synchronized (groupCache)
      {
      // The group is looked up by the item's beatgraph track (its position), the group key.
      group = (EntryGroup) groupCache.get(item.getPosition());
      // Does nothing if the group has not been created yet.
      if (group == null) return;
      }
    group.addClusterEntry(ctx, cluster, item);
    }

  /**
   * Registers with the item listeners and the dirty queue.
   */
  public static void register()
    {
    // Call once; each call adds one more listener and one more flush observer.
    FlaggedItem.registry.addChangeListener((Object item) ->
      {
      dirtyQueue.add(((FlaggedItem) item).getPosition());
    });
    dirtyQueue.addObserver(new GroupFlushTask());
    // follows the server connections: their cluster entries join and leave the groups
    new ChangeDispatcher();
    }

  }
