package org.elrotra.events;

/**
 * The simplest possible dispatch: an observable object that holds a reference.
 * A new reference will generate an event, whereas assigning the same reference
 * will not.
 */
public class ObjectHolder extends Observable2 {
	Object value;

	public void setValue(Object value) {
		// Reference comparison: an equal but distinct object still notifies.
		if (this.value == value) {
			return;
		}

		this.value = value;
		notifyChanged();
	}

	public Object getValue() {
		return value;
	}
}
