/*
 * Builds a 64 by 64 clickable thumbnail of one column's colour lookup, with a white border when
 * selected, and reports its index to the owning SongInfoPanel on click.
 */
package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import org.elrotra.bpmdj.mixedit.render.Column;

class PreviewThumbnail extends Label {

	final SongInfoPanel owner;

	PreviewThumbnail(SongInfoPanel owner, Column[] columns, int index, boolean isSelected) {
		this.owner = owner;

		final int size = 64;

		WritableImage image = new WritableImage(size, size);
		PixelWriter writer = image.getPixelWriter();
		// The index wraps around the column count, so index 5 with 4 columns shows column 1, while
		// the click still reports 5.
		Column column = columns[index % columns.length];
		
		int[][] pixels = column.lookup;

		// dimensions of the source pixel grid
		int width = 64;
		int height = 128;

		for (int i = 0; i < size; i++)
			for (int j = 0; j < size; j++) {
				int x = i * width / size;
				// Rows are sampled at twice the step of columns, so pixel (10, 10) reads
				// lookup[10][20].
				int y = j * height / size;
				writer.setArgb(i, j, pixels[x][y]);
			}
		
		ImageView view = new ImageView(image);
		
		if (isSelected) {
			this.setStyle("-fx-border-color: white");
		} else {
			this.setStyle("-fx-border-color: black");
		}
		
		this.setGraphic(view);
		this.setOnMouseClicked(evt -> owner.applyChoice(index));
	}

}
