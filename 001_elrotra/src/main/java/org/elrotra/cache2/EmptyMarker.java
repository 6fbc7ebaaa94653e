/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.elrotra.cache2;

class EmptyMarker {

}
