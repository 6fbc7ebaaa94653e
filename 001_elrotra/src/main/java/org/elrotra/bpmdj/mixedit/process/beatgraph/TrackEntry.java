package org.elrotra.bpmdj.mixedit.process.beatgraph;

import java.util.Objects;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTypes;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenRef;
import org.elrotra.bpmdj.mixedit.beatgraph.MixEditorRegistry;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditor;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class TrackEntry  extends Record {

	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.sortKeyType;
	}

	@Override
	public void writeTo(WireWriter writer) {
		// Field tags 1, 2 and 4 must match those in readFrom and serializedSize; tag 3 is never
		// written.
		writer.writeTaggedInt(1, ref.index);
		writer.writeTaggedInt(2, position);
		writer.writeTaggedString(4, name);
	}

	@Override
	public void readFrom(BufferReader reader){
		ref.setIndex(reader.readIntValue(1));
		position = reader.readIntValue(2);
		name = reader.readString(4);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedIntSize(1,ref.index);
		size += WireSizes.taggedIntSize(2,position);
		size += WireSizes.taggedStringSize(4,name);
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof TrackEntry))
			return false;
		TrackEntry b = (TrackEntry) oth;
		// Compares the references themselves, so two tracks are only equal if FileTokenRef's own
		// equals treats their refs as equal.
		if (!Objects.equals(ref, b.ref))
			return false;
		if (position != b.position)
			return false;
		if (!Objects.equals(name, b.name))
			return false;
		return true;
	}

	public String name;
			public  static MixEditor editor;
			public FileTokenRef ref = new FileTokenRef();
			public int position;

	/**
	 * Gets the name
	 */
	public String getName() {
		return name;
	}

	public int getNumber() {
		return ref.index;
	}

	public org.elrotra.bpmdj.mixedit.queue.Track getTrack() {
		return (org.elrotra.bpmdj.mixedit.queue.Track) ref.getValue();
	}

	/**
	 * Gets the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Clears the pending-registration bit (8) and registers this track with the editor's indices
	 */
	private void updateEditors() {
					flags &= ~8;
	MixEditorRegistry.beatOrder.insertHandle(this);
	MixEditorRegistry.positionOrder.insertHandle(this);
	notifyEditor();
		}
	public void setName(String v) {
				// While bit 8 is set the track is in no index yet, so the value is stored and the
				// track is registered instead of re-sorted.
				if ((flags&8)!=0) {
				name = v;
				updateEditors();
			} else {
		boolean $change =
				false
			| !Objects.equals(name,v);
		if (!$change) return;

		name = v;

		notifyEditor();
		}
	}
	public void setNumber(int v) {
				if ((flags&8)!=0) {
				ref.setIndex(v);
				updateEditors();
			} else {
		boolean $change =
				false
			| ref.index!=v;
		if (!$change) return;

		// Number feeds the beat order, so it must be told before and after the change.
		if ($change)
		MixEditorRegistry.beatOrder.notifyAdded(this);

				ref.setIndex(v);

		if ($change)
		MixEditorRegistry.beatOrder.notifyRemoved(this);

		notifyEditor();
		}
	}
	public void setPosition(int v) {
				if ((flags&8)!=0) {
				position = v;
				updateEditors();
			} else {
		boolean $change =
				false
			| position!=v;
		if (!$change) return;

		// Position feeds the position order; changing the field between notifyAdded and
		// notifyRemoved keeps that index ordered.
		if ($change)
		MixEditorRegistry.positionOrder.notifyAdded(this);

		position = v;

		if ($change)
		MixEditorRegistry.positionOrder.notifyRemoved(this);

		notifyEditor();
		}
	}

	/**
	 * Call this to notify the editor about a change
	 */
	public void notifyEditor() {
		editor.release(this);
	}

	/**
	 * @return the node handed out by the editor
	 */
	public static MixEditNode current() {
		return (MixEditNode) editor.create();
	}

	/**
	 * Detaches this track from the editor
	 */
	public void detach() {
		editor.destroy(this);
	}
}
