package org.elrotra.events;

import java.util.TreeSet;

/**
 * Represents a set of toggles that drive another toggle.
 * 
 * Boolean logic: if ANY input is enabled, the output is enabled.
 * When no input is enabled, the output is disabled.
 */
public class ToggleGroup2 extends ScheduledTask {

	/**
	 * Ordered by sequence. A toggle added twice is kept once but subscribed twice.
	 */
	protected final TreeSet toggles = new TreeSet();

	protected final Toggle2 output;

	public ToggleGroup2(Toggle2 output) {
		super();
		this.output = output;
	}
	
	/**
	 * Add an input to this group.
	 * @param toggle
	 * @param strong Whether the input is a strong (notifying) subscription
	 */
	synchronized public void addToggle(Toggle2 toggle, boolean strong) {
		toggles.add(toggle);
		// A weak subscription means the input toggle does not keep this group alive.
		if (strong)
			toggle.addObserver(this);
		else
			toggle.addWeakObserver(this);
	}

	public synchronized void addToggle(Toggle2 toggle) {
		addToggle(toggle, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void execute() {
		// Output is enabled if any input is enabled. setEnabled notifies only on change, so
		// repeated runs do not cascade.
		boolean state = false;

		for (Toggle2 t : (TreeSet<Toggle2>) toggles) {
			if (t.enabled) {
				state = true;
				break;
			}
		}

		output.setEnabled(state);
	}
}
