package org.elrotra.bpmdj.mixedit.b.tags;

/**
 * Contains the extracted tags of a file
 *
 */
public class TrackTags {

	/**
	 * Both fields start empty; Mp3Cache.readTags may set them to null.
	 */
	public String title = "", artist = "";

}
