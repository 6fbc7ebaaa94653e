/*
 * Declares a checked exception type with no fields, constructors or methods of its own.
 */
package org.elrotra.bpmdj.mixedit.tags;

class TagLookupException extends Exception {}
