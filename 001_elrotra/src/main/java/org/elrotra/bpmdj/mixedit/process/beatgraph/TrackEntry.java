package org.elrotra.bpmdj.mixedit.process.beatgraph;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenRef;
import org.elrotra.bpmdj.mixedit.beatgraph.MixEditorRegistry;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * The stored part of a track's entry in the analysis queue (MixEditor): the track, the status
 * (position) and the last error. The status and the track are the keys of the editor's two
 * sorted indexes, which follow every change of them.
 */
public class TrackEntry extends Record {

	public static final TypeDescriptor type = new TypeDescriptor("MixEditNodeBase", 34) {
		@Override
		public void apply(CacheEngine engine, BufferReader reader) {
			engine.releasePage(reader.readIntField(1));
		}
	};

	/** The track this entry queues. */
	public final FileTokenRef ref = new FileTokenRef();

	/** The status: 1..254 queued (higher first), 255 taken by a worker, -1 failed. */
	public int position;

	public String error;

	public static MixEditNode create() {
		return (MixEditNode) MixEditNode.controller.create();
	}

	public final int ok() {
		return position;
	}

	public void setOk(int status) {
		if (position == status)
			return;
		MixEditorRegistry.positionOrder.notifyAdded(this);
		position = status;
		MixEditorRegistry.positionOrder.notifyRemoved(this);
		MixEditNode.controller.release(this);
	}

	public final String getError() {
		return error;
	}

	public void setError(String message) {
		if (Objects.equals(error, message))
			return;
		error = message;
		MixEditNode.controller.release(this);
	}

	public final int getTrackIndex() {
		return ref.index;
	}

	public void setTrackIndex(int track) {
		if (ref.index == track)
			return;
		MixEditorRegistry.beatOrder.notifyAdded(this);
		ref.setIndex(track);
		MixEditorRegistry.beatOrder.notifyRemoved(this);
		MixEditNode.controller.release(this);
	}

	public final Track getTrack() {
		return (Track) ref.getValue();
	}

	public void delete() {
		MixEditorRegistry.beatOrder.notifyAdded(this);
		MixEditorRegistry.positionOrder.notifyAdded(this);
		MixEditNode.controller.destroy(this);
	}

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedInt(1, ref.index);
		writer.writeTaggedInt(2, position);
		writer.writeTaggedString(3, error);
	}

	@Override
	public void readFrom(BufferReader reader) {
		ref.setIndex(reader.readIntField(1));
		position = reader.readIntField(2);
		error = reader.readString(3);
	}

	@Override
	public int serializedSize() {
		return WireSizes.taggedIntSize(1, ref.index) + WireSizes.taggedIntSize(2, position)
				+ WireSizes.taggedStringSize(3, error);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TrackEntry))
			return false;
		TrackEntry o = (TrackEntry) other;
		return ref.index == o.ref.index && position == o.position && Objects.equals(error, o.error);
	}

	@Override
	public TypeDescriptor getHeader() {
		return type;
	}
}
