/*
 * Package-private class with no fields or methods of its own.
 */
package org.elrotra.bpmdj.mixedit.changes;

class EmptyMarkerA{
}
