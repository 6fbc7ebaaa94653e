/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.elrotra.bpmdj.mixedit.changes;

class EmptyStub
{
}
