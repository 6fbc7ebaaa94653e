/*
 * A region holding one ImageView that is stretched to fill it, without keeping its aspect ratio.
 * Its minimum, preferred and maximum heights all return the value given to setSize, so its height
 * is fixed, while its width follows the parent's layout.
 */
package org.elrotra.bpmdj.mixedit.browser;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;

class ThumbnailView extends Region {
	ImageView imageView = new ImageView();
	int size;

	ThumbnailView() {
		getChildren().add(imageView);
		imageView.setPreserveRatio(false);
	}

	/**
	 * Sets the height used for layout
	 */
	protected void setSize(int size) {
		this.size = size;
		// The layout request makes the parent ask for the new height.
		requestLayout();
	}

	@Override
	protected double computeMaxHeight(double width) {
		return size;
	}

	@Override
	protected double computeMinHeight(double width) {
		return size;
	}

	@Override
	protected double computePrefHeight(double width) {
		return size;
	}

	@Override
	protected void layoutChildren() {
		imageView.setFitWidth(getWidth());
		imageView.setFitHeight(getHeight());
		layoutInArea(imageView, 0, 0, getWidth(), getHeight(), 0, HPos.CENTER, VPos.CENTER);
		super.layoutChildren();
	}

	/**
	 * Sets the thumbnail image
	 */
	public void setImage(WritableImage thumbnail) {
		imageView.setImage(thumbnail);
	}
}
