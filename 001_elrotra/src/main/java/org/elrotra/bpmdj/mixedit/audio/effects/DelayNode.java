package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * Each delay line is a ring of these
 */
final class DelayNode {

    /**
     * Never null after EchoFilter.buildChain, since the last node links back to the first.
     */
    DelayNode next;
    float valueA;
    float valueB;

    /**
     * Create the last one in the chain
     */
    public DelayNode() {
    }

    /**
     * Creates a node that links to the given node
     */
    public DelayNode(DelayNode next) {
        this.next = next;
    }
}
