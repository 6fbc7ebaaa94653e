package org.elrotra.btree;

import java.util.Comparator;

import org.elrotra.cache.BlockRecord;
import org.elrotra.cache2.ItemPool;

/** a specialized BTree.
 * Notice that a BTree is a record, but also a file.
 * size = root page number, 0 if none set
 * version = #track elements
 */
public abstract class BTree extends BlockRecord implements Comparator {
    private ItemPool nodePool;
    BTreeNode root;

    protected void initialize() {
        if (nodePool == null)
            nodePool = new ItemPool(store, this::createNode);
        // The size field stores the root page number; getNode(0) returns null for an empty tree.
        root = getNode(size);
        // A version of 0 triggers a recount with a full cursor walk.
        if (version == 0)
            version = count();
    }

    protected void open() {
        initialize();
        if ((this.flags & 8) != 0) {
            touch();
        }
    }

    void readFrom(BTreeNode node) {
        if (root == node) return;
        // Writing the root's index into size keeps the persistent root pointer in step with the
        // root in memory.
        setSize(node == null? 0: node.index);
        root = node;
    }

    /** access a node in the tree, taking a reference. */
    public BTreeNode getNode(final int key) {
        if (key == 0) return null;
        return (BTreeNode) nodePool.get(key);
    }

    /** access a node in the tree, where we don't need to claim one.
     * This function returns a potentially null reference.
     */
    public BTreeNode lookupNode(final int key) {
        assert key != 0;
        return (BTreeNode) nodePool.peek(key);
    }

    /** hand a node to the node pool. */
    public void addNode(final BTreeNode node) {
        nodePool.release(node);
    }

    void removeNode(BTreeNode node) {
        nodePool.destroy(node);
    }

    public void add(final int id) {
        ensureRoot();
        // childNode may split and return a new root, so the root is reset after every insert.
        readFrom(root.childNode(id));
    }

    /** add a new track for the tree. */
    public void put(final Track track) {
        ensureRoot();
        readFrom(root.cloneRef(track));
    }
    
    /** create a new BTreeNode in this file. */
	public BTreeNode allocateNode() {
        return (BTreeNode) nodePool.create();
	}

	public int lookup(int key) {
        if (root == null)
            return 0;
        return root.find(key);
	}

    public void remove(int key) {
        // An empty tree ignores remove.
        if (root == null) return; // no root -> no removal
        root.remove(key);
    }

    public boolean isEmptyTree() {
        return root == null || root.isEmpty();
    }

    public Track newEntry(final int pKey, final int pChild) {
        return new Track(pKey, pChild);
    }

    public void setRightChild(Track t, int child) {
        t.child = child;
	}

    public int count() {
        BTreeCursor cursor = new BTreeCursor(this);
        int x = 0;
        while (cursor.next() != null) {
            ++x;
        }
        return x;
    }

	public void changeSize(final int ds) {
        setVersion(this.version + ds);
	}

    public int getSize() {
        return this.version;
    }

	public void removeAll() {
        BTreeNode old = root;
        readFrom((BTreeNode) null);
        // The counter is reset before the old nodes are released.
        setVersion(0);
        // The tree is detached first, so the nodes are released after it no longer points to them.
        if (old != null)
            old.release();
	}
	
	/** compare two key element. */
	public int compareKeys(final Track lhs, final Track rhs) {
		// Only the key takes part in ordering; the child does not.
		return Integer.compare(lhs.key, rhs.key);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareKeys((Track)lhs, (Track)rhs);
	}
	
	private void ensureRoot() {
        if (root != null)
            return;
		BTreeNode root = allocateNode();
		root.leaf = true;
		readFrom(root);
	}

    private BTreeNode createNode() {
        return new BTreeNode(this);
    }

}
