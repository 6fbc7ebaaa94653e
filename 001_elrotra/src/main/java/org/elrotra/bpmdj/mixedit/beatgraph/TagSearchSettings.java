package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.core.engine.Checks;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * Holds three tag lists: an order, an include set and an exclude set. They are kept as final
 * instances and updated in place through replaceWith, so references handed out by the getters stay
 * valid.
 */
public class TagSearchSettings extends ManagedRecord {
	public final ByteStringList sortOrder = new ByteStringList();
	public final ByteStringList includedTags = new ByteStringList();
	public final ByteStringList excludedTags = new ByteStringList();

	/* reports a violation when flag 8 is not set, then touches the record */
	public void reset() {
		if ((flags & 8) == 0) {
			Checks.reportViolation();
		}
		touch();
	}

	public final ByteStringList getSortOrder() {
		return sortOrder;
	}

	public final ByteStringList getIncludedTags() {
		return includedTags;
	}

	public final ByteStringList getExcludedTags() {
		return excludedTags;
	}

	/**
	 * While flag 8 is set, all three lists are overwritten and touch() is called with no
	 * comparison. Otherwise the lists are compared first, and onChange() runs only when at
	 * least one of them differs. Passing identical content therefore raises no change notice.
	 */
	public void setTags(ByteStringList includedTags,
						 ByteStringList sortOrder,
						 ByteStringList excludedTags) {
		if ((flags & 8) != 0) {
			this.includedTags.replaceWith(includedTags);
			this.sortOrder.replaceWith(sortOrder);
			this.excludedTags.replaceWith(excludedTags);
			touch();
		} else {
			int NNNeq = 0;
			NNNeq |= !this.includedTags.sameAs(includedTags) ? 1 : 0;
			NNNeq |= !this.sortOrder.sameAs(sortOrder) ? 1 : 0;
			NNNeq |= !this.excludedTags.sameAs(excludedTags) ? 1 : 0;
			// All three lists are replaced together even when only one differs, so they never end
			// up holding a mix of old and new values.
			if (NNNeq != 0) {
				this.includedTags.replaceWith(includedTags);
				this.sortOrder.replaceWith(sortOrder);
				this.excludedTags.replaceWith(excludedTags);
				onChange();
			}
		}
	}

	/**
	 * Runs on every change that is not a load; queues the record for writing.
	 */
	public void onChange() {
		queueForFlush();
	}

	@Override
	public void writeTo(WireWriter writer) {
		// Field tags are 1 for included, 2 for excluded and 3 for sort order, which is not the
		// field declaration order. readFrom and serializedSize must use the same tag numbers.
		writer.writeTaggedBlobList(1, includedTags);
		writer.writeTaggedBlobList(2, excludedTags);
		writer.writeTaggedBlobList(3, sortOrder);
	}

	@Override
	public void readFrom(BufferReader reader) {
		reader.readValues(1, includedTags);
		reader.readValues(2, excludedTags);
		reader.readValues(3, sortOrder);
	}

	/**
	 * Must sum exactly the fields that writeTo emits, with the same tags, or the computed size
	 * will not match the bytes written.
	 */
	@Override
	public int serializedSize() {
		int NSize = 0;
		NSize += WireSizes.taggedBlobListSize(1, includedTags);
		NSize += WireSizes.taggedBlobListSize(2, excludedTags);
		NSize += WireSizes.taggedBlobListSize(3, sortOrder);
		return NSize;
	}

	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof TagSearchSettings)) {
			return false;
		}
		TagSearchSettings other = (TagSearchSettings) _other;
		if (!Objects.equals(includedTags, other.includedTags)) {
			return false;
		}
		if (!Objects.equals(excludedTags, other.excludedTags)) {
			return false;
		}
		if (!Objects.equals(sortOrder, other.sortOrder)) {
			return false;
		}
		return true;
	}

	public static ConstraintView createItem(int index) {
		return (ConstraintView) CacheEngine.instance.cursor.getOrCreate(ConstraintView::new, index);
	}

	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.tagSearchSettingsBase;
	}
}
