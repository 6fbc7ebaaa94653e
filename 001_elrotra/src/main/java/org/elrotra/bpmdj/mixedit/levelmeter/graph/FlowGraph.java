/*
 * Keeps an ordered list of keyed nodes and rebuilds it in two phases. setRange starts a new list
 * on link level 1, each addOrUpdate appends a node to it, and relax swaps it in as level 0. A key
 * map shares nodes between builds, so a reused key keeps its node, cell and cost. When nodes are
 * reused, relax keeps dropped old nodes next to their former neighbor with mark 2 until pruneNodes
 * removes them, and startNode and endNode bound the span whose cells are kept.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

import java.util.HashMap;

public final class FlowGraph {
    /**
     * The half-width of the index range that setRange puts around the target; it is 25 unless
     * setWindow changes it.
     */
    private int window;
    /**
     * These sentinels close both link levels, so unlink and insertAfter always find a neighbor.
     */
    final FlowNode head;
    final FlowNode tail;
    /**
     * The first and last node of the span whose cells pruneNodes keeps; when the span empties,
     * both become null together.
     */
    FlowNode startNode;
    FlowNode previous;
    FlowNode endNode;
    /**
     * The node added at the target index during the current build; commitResult turns it into
     * previous.
     */
    FlowNode candidate;
    /**
     * True between setRange and relax; a second setRange in between first discards the unfinished
     * level-1 list.
     */
    boolean pending;
    private boolean reused;
    private final HashMap nodesByKey;
    private boolean forward;
    private boolean backward;
    public int lowerBound;
    public int upperBound;
    private int target;
    private FlowNode lastNode;

    FlowGraph() {
        this.head = new FlowNode(2, null);
        this.tail = new FlowNode(2, null);
        this.nodesByKey = new HashMap<>();
        this.window = 25;
        for (int level = 0; level < 2; level++) {
            this.head.rightLinks[level] = this.tail;
            this.tail.leftLinks[level] = this.head;
        }
        this.startNode = this.head;
        this.endNode = this.tail;
    }

    void setWindow(int window) {
        this.window = window;
    }

    private boolean isEligible(FlowNode node) {
        // A node stays keyed while it is on either list and its mark is below 2.
        return (node.hasLink(0) || node.hasLink(1)) && node.mark < 2;
    }

    private void setLevel(FlowNode node, int level) {
        node.mark = level;
        if (isEligible(node)) {
            registerNode(node);
            return;
        }
        unregisterNode(node);
    }

    /**
     * Replaces the current list (level 0) with the list built since setRange (level 1).
     */
    void relax() {
        // With no reused node nothing carries over: new nodes get mark 0, every old cell is
        // released and the old list is dropped.
        if (!this.reused) {
            for (FlowNode node = this.head; node != this.tail; node = node.rightLinks[1]) {
                setLevel(node, 0);
            }
            for (FlowNode node = this.head; node != this.tail; node = node.rightLinks[0]) {
                releaseNode(node);
            }
            unlinkAll(0);
            reset();
            commitResult();
            this.startNode = null;
            this.endNode = null;
            return;
        }
        // onPath records which old nodes lay between startNode and endNode, so the span can be
        // found again after the swap; a null startNode clears every node.
        for (FlowNode node = this.head; node != this.startNode; node = node.rightLinks[0]) {
            node.onPath = false;
        }
        if (this.startNode != null) {
            FlowNode afterEnd = this.endNode.rightLinks[0];
            for (FlowNode node = this.startNode; node != afterEnd; node = node.rightLinks[0]) {
                node.onPath = true;
            }
            for (FlowNode node = afterEnd; node != null; node = node.rightLinks[0]) {
                node.onPath = false;
            }
        }
        // Walks the new list. A node that is also on the old list leaves it, and the old nodes
        // right after it that are missing from the new list move behind it with mark 2. A node
        // only on the new list gets mark 1 and is placed off the path.
        for (FlowNode node = this.head; node != this.tail; node = node.rightLinks[1]) {
            if (node.hasLink(0)) {
                FlowNode next = node.rightLinks[0];
                if (node != this.head) {
                    node.unlink(0);
                }
                /* Move the following old nodes that are not in the new list behind this one */
                while (next != this.tail && !next.hasLink(1)) {
                    next.insertAfter(1, node);
                    setLevel(next, 2);
                    node = next;
                    next = node.rightLinks[0];
                    node.unlink(0);
                }
            } else {
                node.onPath = false;
                setLevel(node, 1);
            }
        }
        // Any node still on the old list has its cell released before the list is cleared.
        for (FlowNode node = this.head; node != this.tail; node = node.rightLinks[0]) {
            releaseNode(node);
        }
        unlinkAll(0);
        reset();
        commitResult();
        this.startNode = null;
        this.endNode = null;
        // The new span runs from the first to the last node that was on the old span; mark-1 nodes
        // outside it are reset to 0 along the way.
        for (FlowNode node = this.head; node != null; node = node.rightLinks[0]) {
            if (node.onPath) {
                this.startNode = node;
                break;
            } else if (node.mark == 1) {
                node.mark = 0;
            }
        }
        for (FlowNode node = this.tail; node != null; node = node.leftLinks[0]) {
            if (node.onPath) {
                this.endNode = node;
                return;
            } else if (node.mark == 1) {
                node.mark = 0;
            }
        }
    }

    private void reset() {
        // Numbers the nodes from 100 in list order so that order breaks cost ties by position. The
        // loop steps through rightLinks[0] after overwriting it, so it walks the new list.
        int order = 100;
        for (FlowNode node = this.head; node != null; node = node.rightLinks[0]) {
            node.order = order++;
            node.visited = false;
            node.leftLinks[0] = node.leftLinks[1];
            node.rightLinks[0] = node.rightLinks[1];
            node.leftLinks[1] = null;
            node.rightLinks[1] = null;
            node.rank = node.limit;
        }
        // tail.rank holds the count from setRange, so each flag is true when the range stops short
        // of that end.
        this.forward = this.lowerBound != 0;
        this.backward = this.upperBound != this.tail.rank;
        markBoundaryNodes();
        // The loop cleared the sentinels' level-1 links, so they are joined again as an empty list
        // for the next build.
        this.head.rightLinks[1] = this.tail;
        this.tail.leftLinks[1] = this.head;
    }

    /** Marks up to ten nodes at each open end of the list as visited. */
    private void markBoundaryNodes() {
        if (this.forward) {
            FlowNode node = this.head.rightLinks[0];
            int pass = 1;
            while (pass <= 10 && node != this.tail) {
                node.visited = true;
                pass++;
                node = node.rightLinks[0];
            }
        }
        if (this.backward) {
            FlowNode node2 = this.tail.leftLinks[0];
            int pass2 = 1;
            while (pass2 <= 10 && node2 != this.head) {
                node2.visited = true;
                pass2++;
                node2 = node2.leftLinks[0];
            }
        }
    }

    private void commitResult() {
        // A candidate without a cost inherits the previous one's, and a committed previous falls
        // back to 0, so it never keeps a NaN cost.
        if (this.previous != null && this.candidate != null && Double.isNaN(this.candidate.cost)) {
            this.candidate.cost = this.previous.cost;
        }
        this.previous = this.candidate;
        this.candidate = null;
        this.pending = false;
        if (this.previous != null && Double.isNaN(this.previous.cost)) {
            this.previous.cost = 0.0d;
        }
    }

    private void advanceStart(int level) {
        // A span of one node empties instead of stepping past its only member.
        if (this.startNode == this.endNode) {
            this.startNode = null;
            this.endNode = null;
            return;
        }
        this.startNode = this.startNode.rightLinks[level];
    }

    private void advanceEnd(int level) {
        if (this.startNode == this.endNode) {
            this.startNode = null;
            this.endNode = null;
            return;
        }
        this.endNode = this.endNode.leftLinks[level];
    }

    void pruneNodes() {
        if (this.startNode != null && this.startNode != this.head) {
            for (FlowNode node = this.startNode.leftLinks[0]; node != this.head; node = node.leftLinks[0]) {
                releaseNode(node);
            }
        }
        if (this.endNode != null && this.endNode != this.tail) {
            for (FlowNode node = this.endNode.rightLinks[0]; node != this.tail; node = node.rightLinks[0]) {
                releaseNode(node);
            }
        }
        FlowNode node = this.head.rightLinks[0];
        while (node != this.tail) {
            FlowNode next = node.rightLinks[0];
            // Removes nodes with mark 2 or more and no cell, and nodes with a cell whose mark
            // reached 3; next is read first because unlink clears the links.
            if (node.cell == null && node.mark >= 2 || node.cell != null && node.mark == 3) {
                // The span bounds move inward past a node that is being removed.
                if (node == this.startNode) {
                    advanceStart(0);
                }
                if (node == this.endNode) {
                    advanceEnd(0);
                }
                releaseNode(node);
                node.unlink(0);
                unregisterNode(node);
            }
            node = next;
        }
        markBoundaryNodes();
    }

    private void releaseNode(FlowNode node) {
        if (node == null || node.cell == null) {
            return;
        }
        node.cell.release();
        node.cell = null;
    }

    FlowNode successor(FlowNode node) {
        return node.rightLinks[0];
    }

    FlowNode predecessor(FlowNode node) {
        return node.leftLinks[0];
    }

    public void setRange(int target, int count) {
        if (this.pending) {
            unlinkAll(1);
        } else {
            this.pending = true;
        }
        this.reused = false;
        this.tail.limit = count;
        this.target = target;
        // E.g. window 25, target 10 and count 100 give the range 0 to 35; target 90 gives 65 to
        // 100.
        int range = this.window;
        this.lowerBound = target - range;
        if (this.lowerBound < 0) {
            this.lowerBound = 0;
        }
        this.upperBound = target + range;
        if (this.upperBound > count) {
            this.upperBound = count;
        }
        this.lastNode = this.head;
        this.candidate = null;
    }

    public void addOrUpdate(Object key, int index) {
        FlowNode node = (FlowNode) this.nodesByKey.get(key);
        if (node == null) {
            FlowNode created = new FlowNode(2, key);
            created.mark = 1;
            node = created;
            registerNode(created);
        } else {
            this.reused = true;
        }
        node.limit = index;
        // Appends to the level-1 list in call order.
        node.insertAfter(1, this.lastNode);
        this.lastNode = node;
        if (index == this.target) {
            this.candidate = node;
        }
    }

    private void registerNode(FlowNode node) {
        if (node.registered) {
            return;
        }
        this.nodesByKey.put(node.key, node);
        node.registered = true;
    }

    private void unregisterNode(FlowNode node) {
        if (!node.registered) {
            return;
        }
        node.registered = false;
        this.nodesByKey.remove(node.key);
    }

    private void unlinkAll(int level) {
        FlowNode node = this.head.rightLinks[level];
        while (node != this.tail) {
            // A node loses its key only when it is on neither level; next is read before unlink
            // clears the links.
            if (!node.hasLink(1 - level)) {
                unregisterNode(node);
            }
            FlowNode next = node.rightLinks[level];
            node.unlink(level);
            node = next;
        }
    }

    LinearCell getCell(Object key) {
        FlowNode node = (FlowNode) this.nodesByKey.get(key);
        // Null for an unknown key or for a node without a cell.
        return node == null ? null : node.cell;
    }
}
