/*
 * Callback that receives the object whose state changed.
 */
package org.elrotra.cache2;

public interface ChangeListener2 {

	public void changed(Object sender);

}
