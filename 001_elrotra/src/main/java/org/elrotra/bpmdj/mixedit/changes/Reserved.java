/*
 * Declares an empty package-private class with no members.
 */
package org.elrotra.bpmdj.mixedit.changes;

class Reserved
{

}
