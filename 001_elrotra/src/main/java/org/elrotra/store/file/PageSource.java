/*
 * Abstraction that returns the page holding a given byte offset.
 */
package org.elrotra.store.file;

public abstract class PageSource {

	public abstract Page getPage(long offset);

}
