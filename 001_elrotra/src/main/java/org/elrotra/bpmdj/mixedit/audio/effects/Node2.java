/*
 * One slot of Compressor's ring, holding two gain figures, two delayed samples and the next node.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

final class Node2 {
    
    int logLeft;
    int logRight;
    int sampleLeft;
    int sampleRight;
    Node2 next;
    
    Node2(Node2 next) {
        this.next = next;
    }
    
}
