/*
 * Callbacks that receive a key or an index together with a FlowGraph.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

public interface FlowVisitor {
    boolean visitKey(Object key, FlowGraph graph);

    void visitRange(int index, FlowGraph graph);
}
