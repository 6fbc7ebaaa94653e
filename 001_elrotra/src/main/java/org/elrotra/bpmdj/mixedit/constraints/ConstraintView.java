/*
 * Tag search settings that also keep a list of scheduled tasks. onChange runs the base class
 * handling first and then notifies every registered task, so the tasks see the settings only after
 * that handling.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import org.elrotra.events.Observable2;
import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.beatgraph.TagSearchSettings;

/**
 * Constraint settings that notify the registered tasks whenever they change.
 */
public class ConstraintView extends TagSearchSettings {
    private final Observable2 constraints = new Observable2();
    public void addConstraint(ScheduledTask constraint) {
        constraints.addObserver(constraint);
    }

    @Override
    public void onChange() {
        super.onChange();
        constraints.notifyChanged();
    }

    public void removeConstraint(ScheduledTask constraint) {
        constraints.removeObserver(constraint);
    }
}
