/*
 * Boolean property behind an image button's pushed state. Each invalidation sets the button's
 * pushed CSS pseudo class to the current value, so stylesheets follow the property.
 */
package org.elrotra.bpmdj.mixedit.controls;

import javafx.beans.property.BooleanPropertyBase;

class PushedProperty extends BooleanPropertyBase {
    final ImageButton owner;

    PushedProperty(ImageButton in, boolean value) {
        super(value);
        this.owner = in;
    }

    @Override
    protected void invalidated() {
        owner.pseudoClassStateChanged(
                ImageButton.PUSHED_PSEUDO_CLASS, get());
    }

    @Override
    public Object getBean() {
        return owner;
    }

    @Override
    public String getName() {
        return "pushed";
    }
}
