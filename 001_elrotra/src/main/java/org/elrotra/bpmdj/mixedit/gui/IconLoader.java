/*
 * Loads PNG images by short name from the classpath folder "/images/". Images are cached by path
 * behind weak references, so an image is shared while something still holds it and reloaded once
 * it has been collected.
 */
package org.elrotra.bpmdj.mixedit.gui;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class IconLoader {

	/**
	 * Maps each path to a WeakReference of its Image. An entry whose image was collected stays in
	 * the map until the next load of that path replaces it.
	 */
	private static final HashMap cache = new HashMap();

	private static Image loadCached(String path) {
		WeakReference ref = (WeakReference) cache.get(path);
		Image image = (ref != null) ? (Image) ref.get() : null;
		if (image == null) {
			image = new Image(path);
			cache.put(path, new WeakReference(image));
		}
		return image;
	}

	public static Image load(String name) {
		return loadCached("/images/" + name + ".png");
	}

	public static ImageView view(String name) {
		return (new ImageView(load(name)));
	}
}
