package org.elrotra.bpmdj.mixedit.constraints;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;

/**
 * A set that allows for toggling of its own values
 */
final class  ToggleSet extends ByteStringList {
    // does it have this value
    public boolean has (ByteString newValue) {
        // A list that removes all copies of a value when toggled off, so the value ends up either
        // absent or present.
        return contains(newValue);
    }

    // deletes a target from the set
    public void purge(ByteString target) {
        // loop since duplicates can still exist
        while(super.remove(target));
    }

    // togles a values, and return if it is now active
    public boolean toggle(ByteString newValue) {
        // if it already has the value, then delete it
        if (has(newValue)) {
            // Purge removes every copy, so after a toggle the value is absent even if it was
            // listed several times.
            purge(newValue);
            return false;
        }
        // ok, otherwise just add another
        super.addValue(newValue);
        return true;
    }

    // replaces all
    public void replaceAll(ByteStringList list) {
        // Duplicates in the incoming list are added only once.
        clear();
        for(ByteString value: list) {
            if (!has(value))
                super.addValue(value);
        }
    }

    // replaces one value (from first to second)
    public void replace(ByteString first, ByteString second) {
        // the first element isn't included, so do nothing
        if (!has(first)) return;

        // ok, the first element is included, so delete all
        while(super.remove(first));

        // and add the second if needed
        if (!has(second))
            super.addValue(second);
    }
}
