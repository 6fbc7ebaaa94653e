/*
 * Draws one position marker as two rectangles that share one gradient. The static one has the
 * timeline's height and sits at offset; the other has the header's height, sits at the last seek
 * position and fades after each seek. The owner calls setColor once, layout on each redraw,
 * updateOffset to move the static marker and seek to jump the player.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.animation.FadeTransition;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.elrotra.bpmdj.mixedit.audio.render.AudioRenderer;

class FlashMarker {
	final Rectangle staticRect = new Rectangle();
	final Rectangle fadingRect = new Rectangle();
	/**
	 * Fades from opaque to invisible over four seconds.
	 */
	private FadeTransition fade = new FadeTransition(Duration.millis(4000), fadingRect);
	int offset = -1;
	private int fadingOffset;
	
	FlashMarker() {
		fade.setFromValue(1.0);
		fade.setToValue(0.0);
    }
	
	void setColor(int r, int g, int b) {
		final Color midColor = Color.rgb(0, 0, 0, 1.0);
		final Color center = Color.rgb(r, g, b, 0.5);

		Stop[] stops = new Stop[] {
				new Stop(0, midColor),
				new Stop(0.25, center),
				new Stop(0.5, center),
				new Stop(0.75, center),
				new Stop(1, midColor),
		};
		LinearGradient gradient = new LinearGradient(0, 0, 1, 0, true,
				CycleMethod.NO_CYCLE,stops);
		staticRect.setFill(gradient);
		fadingRect.setFill(gradient);
		// Hidden until the first seek starts the fade.
		fadingRect.setOpacity(0);
		staticRect.setMouseTransparent(true);
	}
	
	private void placeRect(double start, double scale, int offset, Rectangle rect) {
		double x = (offset - start) * scale;
		rect.setX(x);
	}
	
	void layout(double left, double scale, double timelineHeight, double headerHeight) {
		// Markers stay at least one pixel wide when zoomed out; they are placed at the true scale.
		staticRect.setWidth(Math.max(scale, 1));
		staticRect.setHeight(timelineHeight);
		placeRect(left, scale, offset, staticRect);
		fadingRect.setWidth(Math.max(scale, 1));
		fadingRect.setHeight(headerHeight);
		placeRect(left, scale, fadingOffset, fadingRect);
	}

	boolean updateOffset(int offset) {
		if(offset == this.offset) {
			return false;
		} else {
			this.offset = offset;
			return true;
		}
	}
	
	void seek(AudioRenderer player, double time) {
		// Positive times round down; other times step below the truncated value: 3.7 gives 3, -2.5
		// gives -3, and 0 gives -1.
		int intTime = time > 0 ? (int)time : (int)time -1;
		fadingOffset = intTime;
		// Stopping first makes a repeated seek restart the fade from full opacity.
		fade.stop();
		fade.play();
		player.seekTo(intTime);
	}

}
