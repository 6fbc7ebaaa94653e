package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;
import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.queue.Track;

public class Mp3Token extends Record {
	public final Track getTrack () {
		return (Track) track.getValue();
	}
	/**
	 * Sets the track
	 * @param track
	 * 		the track
	 */
	public void setTrack(final Track track) {
		// While bit 8 of flags is set, the value is stored without a change check and notifyDirty
		// clears the bit, so only the first write after it is set takes this path.
		if ((flags & 8) != 0) {
			this.track.setValue(track);
			notifyDirty();
		} else {
			boolean dirty = false;
			// Compares the stored target with indexOf(track), so assigning a different object that
			// maps to the same target is not a change and nothing is published.
			boolean should_save = (this.track.index != indexOf(track));
			dirty |= should_save;
			if (!dirty)
				return;
			// beforeChange and afterChange bracket the reference update because track.index is
			// the first sort key of TokenComparator2; changing it outside this pair would leave
			// the index out of order.
			if (should_save) Mp3TokenManager.comparator.notifyAdded(this);
			this.track.setValue(track);
			if (should_save) Mp3TokenManager.comparator.notifyRemoved(this);
			publish();
		}
	}
	public final long getLength () {
		return length;
	}
	/**
	 * Sets the length
	 * @param length
	 * 		the length
	 */
	public void setLength(final long length) {
		if ((flags & 8) != 0) {
			this.length = length;
			notifyDirty();
		} else {
			boolean dirty = false;
			// Setting the same length again returns early without publishing.
			boolean should_save = (this.length != length);
			dirty |= should_save;
			if (!dirty)
				return;
			this.length = length;
			publish();
		}
	}
	/**
	 * The path to the mp3 file
	 */
	public final String getPath () {
		return path;
	}
	/**
	 * The label of the token
	 */
	public final String getLabel () {
		return label;
	}
	/**
	 * Sets the path to the mp3 file and the label
	 * @param path
	 * 		the path
	 * @param label
	 * 		the label
	 */
	public void setPathAndLabel(final String path, final String label) {
		if ((flags & 8) != 0) {
			this.path = path;
			this.label = label;
			notifyDirty();
		} else {
			boolean dirty = false;
			// Both fields are compared before either is written, so the pair is updated together
			// and published once, or not at all when neither differs.
			boolean should_save = (!Objects.equals(this.path, path));
			dirty |= should_save;
			should_save = (!Objects.equals(this.label, label));
			dirty |= should_save;
			if (!dirty)
				return;
			this.path = path;
			this.label = label;
			publish();
		}
	}
	/**
	 * The label of the token
	 */
	public String label;
	@Override
	public void writeTo(WireWriter $writer$) {
		// Field tags 1 to 4 must stay identical in writeTo, readFrom and serializedSize;
		// Mp3TokenType.apply also reads tag 1 as the track target.
		$writer$.writeTaggedInt(1, track.index);
		$writer$.writeTaggedLong(2, length);
		$writer$.writeTaggedString(3, path);
		$writer$.writeTaggedString(4, label);
	}
	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.selectionType;
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		track.setIndex($reader$.readIntValue(1));
		length = $reader$.readLongValue(2);
		path = $reader$.readString(3);
		label = $reader$.readString(4);
	}
	@Override
	public int serializedSize() {
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(1, track.index);
		$size$ += WireSizes.taggedLongSize(2, length);
		$size$ += WireSizes.taggedStringSize(3, path);
		$size$ += WireSizes.taggedStringSize(4, label);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof Mp3Token)) return false;
		Mp3Token o = (Mp3Token) $other$;
		// Compares the reference objects, not the resolved tracks.
		if (!Objects.equals(track, o.track)) return false;
		if (length != o.length) return false;
		if (!Objects.equals(path, o.path)) return false;
		if (!Objects.equals(label, o.label)) return false;
		return true;
	}
	private void notifyDirty() {
		// Clears bit 8 first so later setters go through the change-checking branch, and puts
		// the new token into the track index.
		this.flags &= ~8;
		Mp3TokenManager.comparator.insertHandle(this);
		publish();
	}
	/**
	 * The reference to the track
	 */
	public FileTokenRef track = new FileTokenRef();
	/**
	 * The length of the mp3 file
	 */
	public long length;
	/**
	 * The path to the mp3 file
	 */
	public String path;
	public static Mp3Token obtain () {
		return (Mp3Token) manager.create();
	}
	public void publish() {
		manager.release(this);
	}
	public void unpublish() {
		manager.destroy(this);
	}
	public static SongAnalyzer manager;
}
