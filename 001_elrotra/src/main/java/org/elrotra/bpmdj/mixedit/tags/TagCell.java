package org.elrotra.bpmdj.mixedit.tags;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * A tag chip: the tag text, followed by how often it occurs when that is more than once.
 */
class TagCell extends HBox {
	private final Label text = new Label();
	private final Label count = new Label();

	TagCell() {
		super(2);
		getChildren().addAll(text, count);
	}

	public void setText(String value) {
		text.setText(value);
	}

	public void setCount(int value) {
		count.setText(value > 1 ? "" + value : "");
	}
}
