package org.elrotra.bpmdj.mixedit.gui.tags;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * The song selector's tag popup: edits the included, sorting and excluded tags of the settings
 * record's tag filter, one comma-separated line each. Enter writes all three with setTags, whose
 * change notice makes the selector reapply the filter. The filter (MixSolution -> TreeStore.collect)
 * reads the record's first list as any of, its third as all of and its second as none of.
 */
public class TagSettingsPanel extends GridPane {
	private final TextField included = new TextField();
	private final TextField sortOrder = new TextField();
	private final TextField excluded = new TextField();

	public TagSettingsPanel() {
		setHgap(5);
		setVgap(5);
		setPadding(new Insets(10));
		addRow(0, new Label(S.include_tag), included);
		addRow(1, new Label(S.activity_label_tags), sortOrder);
		addRow(2, new Label(S.exclude_tag), excluded);
		included.setOnAction(e -> save());
		sortOrder.setOnAction(e -> save());
		excluded.setOnAction(e -> save());
	}

	/** Shows the stored tags. */
	public void refresh() {
		ConstraintView filter = AppContext.database.tagFilter;
		included.setText(join(filter.getIncludedTags()));
		sortOrder.setText(join(filter.getExcludedTags()));
		excluded.setText(join(filter.getSortOrder()));
	}

	private void save() {
		AppContext.database.tagFilter.setTags(split(included), split(excluded), split(sortOrder));
	}

	private static String join(ByteStringList tags) {
		StringBuilder text = new StringBuilder();
		for (ByteString tag : tags) {
			if (text.length() > 0)
				text.append(", ");
			text.append(tag.toString());
		}
		return text.toString();
	}

	private static ByteStringList split(TextField field) {
		ByteStringList tags = new ByteStringList();
		for (String tag : field.getText().split(",")) {
			if (!tag.isBlank())
				tags.addValue(new ByteString(tag.trim()));
		}
		return tags;
	}
}
