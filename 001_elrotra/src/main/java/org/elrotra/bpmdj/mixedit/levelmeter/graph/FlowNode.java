/*
 * A node that can sit on two doubly linked lists at once, one per link level, carrying a key, an
 * optional cell, and the cost and layout values that FlowGraph uses.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

public final class FlowNode {
    FlowNode[] leftLinks;
    FlowNode[] rightLinks;
    /**
     * The shown code sets 0 to 3: new nodes get 1, nodes dropped from a rebuilt list get 2, and a
     * finished cell animation turns 1 into 0 and 2 into 3.
     */
    int mark;
    public int order;
    public int rank;
    public double cost = Double.NaN;
    public double weight;
    double extra;
    int limit;
    boolean visited;
    public final Object key;
    public LinearCell cell;
    public boolean onPath;
    boolean registered;

    public FlowNode(int levels, Object key) {
        this.leftLinks = new FlowNode[levels];
        this.rightLinks = new FlowNode[levels];
        this.key = key;
    }

    public void unlink(int level) {
        // Needs a neighbor on both sides at this level, which the list sentinels provide.
        FlowNode left = this.leftLinks[level];
        FlowNode right = this.rightLinks[level];
        left.rightLinks[level] = right;
        right.leftLinks[level] = left;
        this.leftLinks[level] = null;
        this.rightLinks[level] = null;
    }

    public void insertAfter(int level, FlowNode targetNode) {
        FlowNode next = targetNode.rightLinks[level];
        targetNode.rightLinks[level] = this;
        this.rightLinks[level] = next;
        next.leftLinks[level] = this;
        this.leftLinks[level] = targetNode;
    }

    public boolean hasLink(int level) {
        return (this.leftLinks[level] == null && this.rightLinks[level] == null) ? false : true;
    }

    public boolean isBefore(FlowNode other) {
        // Cost decides first; a NaN cost makes both cost tests false, so order decides.
        if (this.cost < other.cost) {
            return true;
        }
        if (this.cost > other.cost) {
            return false;
        }
        return this.order < other.order;
    }

    public boolean isAfter(FlowNode other) {
        if (this.cost < other.cost) {
            return false;
        }
        if (this.cost > other.cost) {
            return true;
        }
        return this.order > other.order;
    }
}
