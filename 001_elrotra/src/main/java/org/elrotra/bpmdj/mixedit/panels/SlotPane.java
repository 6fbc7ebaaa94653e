/*
 * Holds an optional spectrum pane with an optional content view over it, inside 10-pixel padding.
 * setChild swaps the spectrum pane, stopping the old one and starting the new one, and setContent
 * replaces the overlay and activates it. showChild drops the overlay, and scrollCenter moves the
 * anchor that places content that is not filled, centred or right-aligned.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.geometry.Insets;
import javafx.scene.layout.Region;

import org.elrotra.bpmdj.mixedit.spectrum.SpectrumPane;

public class SlotPane extends Region {
	
	public static int CENTER = 0;
	public static int FILL = 1;
	public static int LEFT = 2;
	public static int RIGHT = 3;
		
	int alignment;
	ContentView content;
	private SpectrumPane child;
	private double anchorX;
	private double minX;
	
	SlotPane() {
		setId("placeholder");
		setPadding(new Insets(10, 10, 10, 10));
	}

	void setChild(SpectrumPane clip) {
		if (clip == child) {
			return;
		}
		if (child != null) {
			child.stop();
		}
		child = clip;
		if (child != null) {
			child.start();
		}
		// Rebuilding the children keeps the spectrum pane beneath the content.
		getChildren().clear();
		if (clip != null) {
			getChildren().add(clip);
		}
		if (content != null) {
			getChildren().add(content);
		}
	}

	@Override
	protected void layoutChildren() {
		Insets insets = getInsets();
		double right = insets.getLeft();
		double top = insets.getTop();
		double width = this.snapSize(getWidth() - insets.getLeft() - insets.getRight());
		double height = this.snapSize(getHeight() - insets.getTop() - insets.getBottom());
		if (child != null) {
			child.relocate(right, top);
			child.resize(width, height);
		}
		if (content != null) {
			if(alignment == FILL) {
				content.relocate(right, top);
				content.resize(width, height);
			} else if(alignment == CENTER) {
				// Preferred width is asked for the full pane height, and centring uses the whole
				// width, padding included.
				final double preferredWidth = content.prefWidth(getHeight());
				final double preferredHeight = content.prefHeight(-1);
				content.resize(preferredWidth, preferredHeight);
				content.relocate((getWidth()/2.0) - (preferredWidth/2.0), top);
			} else if(alignment == RIGHT) {
				final double preferredWidth = content.prefWidth(getHeight());
				final double preferredHeight = content.prefHeight(-1);
				content.resize(preferredWidth, preferredHeight);
				content.relocate(right + width - preferredWidth, top);
			} else {
				// LEFT and any other value centre the content on anchorX but never left of minX:
				// anchor 100, width 80 and minX 90 give x 90 rather than 60.
				final double preferredWidth = content.prefWidth(getHeight());
				final double preferredHeight = content.prefHeight(-1);
				content.resize(preferredWidth, preferredHeight);
				double x = anchorX - preferredWidth/2.0;
				if(x < minX) {
					x = minX;
				}
				content.relocate(x, top);
			}
		}
	}

	public void setContent(ContentView con, int align) {
		clearContent();
		getChildren().add(con);
		content = con;
		alignment = align;
		content.activate();
	}
	
	private void clearContent() {
		if(content != null) {
			content.deactivate();
		}
		// This removes the spectrum pane too, without stopping it; showChild adds it back.
		getChildren().clear();
		content = null;
	}
	
	public void showChild() {
		clearContent();
		if(child != null) {
			getChildren().add(child);
		}
	}
	
	void scrollCenter(double sel, double minX) {
		if(content == null) {
			return;
		}
		// An unchanged anchor and limit skip the relayout.
		if(anchorX == sel && this.minX == minX) {
			return;
		}
		anchorX = sel;
		this.minX = minX;
		requestLayout();
	}

}
