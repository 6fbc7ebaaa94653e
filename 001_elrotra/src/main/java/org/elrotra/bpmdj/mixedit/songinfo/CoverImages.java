/*
 * Converts cover images between the forms the song info bar uses. It decodes a Thumbnail's bytes
 * into a JavaFX Image, re-encodes an Image as PNG inside a Snapshot, and shrinks a cover to
 * thumbnail bounds. It also sizes an ImageView so an image fits a box twice as wide as high. All
 * methods are static and keep no state, and loadImage, encodePng and scaleThumbnail return null
 * for a null input.
 */
package org.elrotra.bpmdj.mixedit.songinfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.beatgraph.Thumbnail;
import org.elrotra.bpmdj.mixedit.changes.Snapshot;

public class CoverImages {

	/**
	 * sets the image on the given image view in a way that it fits while preserving
	 * the ratio of the image.
	 */
	public static void fitToView(ImageView target, Image image, int half) {
		double width = image.getWidth();
		double height = image.getHeight();
		
		// A zero-sized image would divide by zero below, so the view is collapsed and no image is
		// set.
		if (width == 0 || height == 0) {
			target.setFitWidth(0);
			target.setFitHeight(0);
			return;
		}
		
		double fullWidth = half*2;
		double fullHeight = half;
		// Example with half=40, a box 80 wide by 40 high: a 200x100 image gives proposedWidth 80,
		// which is not below 80, so it fits 80 by 40; a 100x100 image gives 40, so it fits 40 by
		// 40.
		double proposedWidth = Math.round(width * fullHeight / height);
		double proposedHeight = Math.round(height * fullWidth / width);

		target.setImage(image);
		// The fit box is half high by half*2 wide.
		if (proposedWidth < fullWidth) {
			target.setFitWidth(proposedWidth);
			target.setFitHeight(fullHeight);
		} else {
			target.setFitWidth(fullWidth);
			target.setFitHeight(proposedHeight);
		}
	}
	
	
	
	public static Image loadImage(Thumbnail aThis) {
		if (aThis == null)
			return null;
		byte[] bytes = aThis.getData();
		if (bytes == null)
			return null;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		Image i = new Image(bais);
		return i;
	}
	
	
	static Snapshot encodePng(Image cover) {
		if (cover == null) return null;
		BufferedImage buffered = SwingFXUtils.fromFXImage(cover, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(buffered, "PNG", baos);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return Snapshot.parseFrom(baos.toByteArray());
	}
	
	/**
	 * Thumbnails are limited in size
	 */
	static Image scaleThumbnail(Image cover) {
		if (cover == null) return null;
		int width = (int) cover.getWidth();
		int height = (int) cover.getHeight();
		
		
		int orig_width=width;
		int orig_height=height;
		
		int max_width=256;
		int max_height=128;
		
	    // Integer division truncates: a 1000x400 cover gives 400*256/1000=102, which is within
	    // 128, so 256x102; a 400x400 cover gives 256, which is over 128, so 128x128.
	    if ((orig_height*max_width/orig_width)<=max_height) {
	      width=max_width;
	      height=orig_height*max_width/orig_width;
	    } else {
	      width=orig_width*max_height/orig_height;
	      height=max_height;
	    }
	    return LabelFactory.resize(cover, width, height);
	}
}
