package org.elrotra.bpmdj.mixedit.application;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Builds the labels, frames and small images the panels share, and shows or hides nodes.
 */
public class LabelFactory {
	private static final Color EDGE = Color.rgb(0, 0, 0, 0.6);

	public static Label createLabel() {
		return new Label();
	}

	public static Label createLabel(String text) {
		return new Label(text);
	}

	public static Label createBoldLabel(String text) {
		Label label = new Label(text);
		label.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
		return label;
	}

	public static Label createTitle(String text) {
		Label label = new Label(text);
		label.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize() * 1.3));
		return label;
	}

	/**
	 * A hidden node also gives up its place in the layout.
	 */
	public static void setShown(Node node, boolean shown) {
		node.setVisible(shown);
		node.setManaged(shown);
	}

	/** An inactive node is disabled, which greys it out. */
	public static void setActive(Node node, boolean active) {
		node.setDisable(!active);
	}

	/**
	 * Puts content in a pane with padding on every side; a growing content takes all the room the
	 * pane gets.
	 */
	public static GridPane wrap(Node content, boolean grow, double padding) {
		GridPane pane = new GridPane();
		pane.setPadding(new Insets(padding));
		if (grow) {
			GridPane.setHgrow(content, Priority.ALWAYS);
			GridPane.setVgrow(content, Priority.ALWAYS);
		}
		pane.add(content, 0, 0);
		return pane;
	}

	/** As wrap, with a thin line around the pane. */
	public static GridPane wrapWithBorder(Node content, boolean grow, double padding) {
		GridPane pane = wrap(content, grow, padding);
		pane.setBorder(new Border(new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY,
				BorderWidths.DEFAULT)));
		return pane;
	}

	/**
	 * A band of the given height that shades from dark to clear away from the bar it borders:
	 * downwards below a top bar, upwards above a bottom bar. A flat edge is a clear spacer.
	 */
	public static Node topEdge(boolean flat, int height) {
		return edge(flat, height, true);
	}

	public static Node bottomEdge(boolean flat, int height) {
		return edge(flat, height, false);
	}

	private static Node edge(boolean flat, int height, boolean down) {
		Region region = new Region();
		region.setMinHeight(height);
		region.setPrefHeight(height);
		region.setMaxHeight(height);
		if (!flat) {
			LinearGradient shade = new LinearGradient(0, down ? 0 : 1, 0, down ? 1 : 0, true, CycleMethod.NO_CYCLE,
					new Stop(0, EDGE), new Stop(1, Color.TRANSPARENT));
			region.setBackground(new Background(new BackgroundFill(shade, CornerRadii.EMPTY, Insets.EMPTY)));
		}
		return region;
	}

	/**
	 * The image scaled to width x height by taking the nearest pixel.
	 */
	public static Image resize(Image image, int width, int height) {
		PixelReader in = image.getPixelReader();
		WritableImage result = new WritableImage(width, height);
		PixelWriter out = result.getPixelWriter();
		double sx = image.getWidth() / width, sy = image.getHeight() / height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out.setArgb(x, y, in.getArgb((int) (x * sx), (int) (y * sy)));
			}
		}
		return result;
	}

	/**
	 * Clips the region to its own bounds, so the children it places outside them are not drawn
	 * over its neighbours.
	 */
	public static void register(Region region) {
		Rectangle clip = new Rectangle();
		clip.widthProperty().bind(region.widthProperty());
		clip.heightProperty().bind(region.heightProperty());
		region.setClip(clip);
	}

	/** An image of width x height in one colour, given as ARGB. */
	public static Image createImage(int argb, int width, int height) {
		WritableImage result = new WritableImage(width, height);
		PixelWriter out = result.getPixelWriter();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out.setArgb(x, y, argb);
			}
		}
		return result;
	}
}
