package org.elrotra.bpmdj.mixedit.application;

import javafx.geometry.Bounds;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Sizes of a JavaFX font, measured on a Text node: ascent above and descent below the baseline,
 * their sum as height, and the height of one line of text.
 */
public class FontMetrics {
	private final Font font;
	public final float ascent;
	public final float descent;
	public final float height;
	public final float lineHeight;
	/** Distance from the top of a line to its baseline. */
	public final float baseline;

	public FontMetrics(Font font) {
		this.font = font;
		Text text = new Text("Ag");
		text.setFont(font);
		Bounds bounds = text.getLayoutBounds();
		ascent = (float) -bounds.getMinY();
		descent = (float) bounds.getMaxY();
		height = ascent + descent;
		lineHeight = (float) bounds.getHeight();
		baseline = (float) text.getBaselineOffset();
	}

	public float stringWidth(String string) {
		Text text = new Text(string);
		text.setFont(font);
		return (float) text.getLayoutBounds().getWidth();
	}
}
