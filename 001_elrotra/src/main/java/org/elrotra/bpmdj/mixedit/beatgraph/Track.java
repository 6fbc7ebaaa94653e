package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.bpmdj.mixedit.model.editor.MixEditNode;
import org.elrotra.bpmdj.mixedit.model.editor.MixEditor;
import org.elrotra.bpmdj.mixedit.model.queue.QueueEntry;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class Track  extends Record {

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
		ref.setIndex(reader.readIntField(1));
		position = reader.readIntField(2);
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
		if (!(oth instanceof Track))
			return false;
		Track b = (Track) oth;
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

	public QueueEntry getTrack() {
		return (QueueEntry) ref.get();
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
	editor.byNumber.register((MixEditNode) this);
	editor.byPosition.register((MixEditNode) this);
	editor.byKey.register((MixEditNode) this);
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

		// Only byKey is unhooked and rehooked, since name affects only that index; it must be
		// removed before the field changes so the index can still find it by the old key.
		if ($change)
		editor.byKey.beforeChange((MixEditNode) this);

		name = v;

		if ($change)
		editor.byKey.afterChange((MixEditNode) this);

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

		// Number feeds both byNumber and byKey, so both must be told before and after the change.
		if ($change)
		editor.byNumber.beforeChange((MixEditNode) this);
		if ($change)
		editor.byKey.beforeChange((MixEditNode) this);

				ref.setIndex(v);

		if ($change)
		editor.byNumber.afterChange((MixEditNode) this);
		if ($change)
		editor.byKey.afterChange((MixEditNode) this);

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

		// Position feeds both byPosition and byKey; changing the field between beforeChange and
		// afterChange keeps both indices ordered.
		if ($change)
		editor.byPosition.beforeChange((MixEditNode) this);
		if ($change)
		editor.byKey.beforeChange((MixEditNode) this);

		position = v;

		if ($change)
		editor.byPosition.afterChange((MixEditNode) this);
		if ($change)
		editor.byKey.afterChange((MixEditNode) this);

		notifyEditor();
		}
	}

	/**
	 * Call this to notify the editor about a change
	 */
	public void notifyEditor() {
		editor.update((MixEditNode) this);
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
		editor.remove((MixEditNode) this);
	}
}
