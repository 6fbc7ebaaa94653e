/*
 * Holds one track of a mix as a cached record: public fields for timing, identity, text tags,
 * playback settings, a marker list and two index-based links to other records. Getters return
 * fields as stored, and each setter writes its field and then calls either touch or queueForFlush,
 * chosen by bit 8 of the inherited record state. writeTo, readFrom and serializedSize walk the
 * same fields under the same fixed tag numbers, so a field added to one of them has to be added to
 * all three under one unused tag. equals compares every serialized field, and getHeader ties the
 * record to its type descriptor.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.buffer.ItemList;
import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * A ManagedRecord subclass whose wire layout is the tag list shared by writeTo, readFrom and
 * serializedSize, and whose record type is BeatgraphTypes.cueType.
 */
public class MixTrack extends ManagedRecord {

	/**
	 * Every field is public, so a direct assignment skips the setter's compare-and-notify logic
	 * and calls neither touch nor queueForFlush; use the setters for edits that must be picked up.
	 */
	public int start;
	public int length;
	public int position;
	public int order;
	public String title;
	public int channel;
	public int offset;
	public int headroom;
	public int fileId;
	public int rank;
	public int pitch;
	public float volume;
	/**
	 * This field hides the flags field of ManagedRecord: the setters test super.flags, the
	 * record's own state word, while getFlags, setFlags and the wire tag 4 use this track-level
	 * value.
	 */
	public int flags;
	/**
	 * Final, so the list object is kept for the record's whole life; readFrom refills it in place
	 * through fillMarkers instead of replacing it.
	 */
	public final ItemList markers = new ItemList();
	/**
	 * Link held as an index: setCueLink and readFrom only set cues.index, and getCueLink resolves
	 * it through getValue.
	 */
	public SessionLookup cues = new SessionLookup();
	public int mixIn;
	public int mixOut;
	public int loopCount;
	public String bars;
	public int artist;
	public String rating;
	public int path;
	public String genre;
	public int energy;
	public int startOffset;
	public int endOffset;
	public int duration;
	public int beats;
	public int stepSize;
	public int rate;
	public String label;
	public int mode;
	public int delay;
	/**
	 * Link held as an index like cues; the index goes to the wire under tag 42, and getMetaItem
	 * resolves it through getValue.
	 */
	public BeatgraphTokenSource meta = new BeatgraphTokenSource();
	public int tagIndex;
	public int group;
	public int slot;
	/**
	 * Written and read under tag 43 and returned by getLatency; this class has no setter for it.
	 */
	public int extra;
	
	public final int getStart() { 
		return start;
	}
	public final int getLength() { 
		return length;
	}
	public final int getPosition() { 
		return position;
	}
	public final int getOrder() { 
		return order;
	}
	public final String getTitle() { 
		return title;
	}
	public final int getChannel() { 
		return channel;
	}
	public final int getOffset() { 
		return offset;
	}
	public final int getFileId() { 
		return fileId;
	}
	public final int getRank() { 
		return rank;
	}
	public final int getPitch() { 
		return pitch;
	}
	public final float getVolume() { 
		return volume;
	}
	public final int getFlags() { 
		return flags;
	}
	public final ItemList getMarkers() { 
		return markers;
	}
	/**
	 * The cast throws ClassCastException if the linked value is not a Song.
	 */
	public final Song getCueLink() { 
		return (Song) cues.getValue();
	}
	public final int getMixIn() { 
		return mixIn;
	}
	public final int getMixOut() { 
		return mixOut;
	}
	public final int getLoopCount() { 
		return loopCount;
	}
	public final String getBars() { 
		return bars;
	}
	public final int getArtist() { 
		return artist;
	}
	public final String getRating() { 
		return rating;
	}
	public final int getPath() { 
		return path;
	}
	public final String getGenre() { 
		return genre;
	}
	public final int getEnergy() { 
		return energy;
	}
	public final int getStartOffset() { 
		return startOffset;
	}
	public final int getEndOffset() { 
		return endOffset;
	}
	public final int getDuration() { 
		return duration;
	}
	public final int getBeats() { 
		return beats;
	}
	public final int getStepSize() { 
		return stepSize;
	}
	public final int getRate() { 
		return rate;
	}
	public final String getLabel() { 
		return label;
	}
	public final int getMode() { 
		return mode;
	}
	public final int getDelay() { 
		return delay;
	}
	/**
	 * Returns the stored link index without resolving it, so it works even when no ConstraintView
	 * is at that index.
	 */
	public final int getMetaIndex() { 
		return meta.index;
	}
	/**
	 * The cast throws ClassCastException if the resolved value is not a ConstraintView.
	 */
	public final ConstraintView getMetaItem() { 
		return (ConstraintView) meta.getValue();
	}

	public final int getTagIndex() { 
		return tagIndex;
	}
	public final int getGroup() { 
		return group;
	}
	public final int getSlot() { 
		return slot;
	}
	/** The players' smallest output block in bytes (AppState): the root's headroom, set by setHeadroom. */
	public final int getBufferSize() { 
		return headroom;
	}
	/** The players' output latency in frames (AppState): the root's extra field. */
	public final int getLatency() { 
		return extra;
	}


	// With state bit 8 set the value is always stored and touched;
	// otherwise it is only stored, with a change notification, when it differs.
    public void setStart(int targetStart) {
	    // Example with bit 8 clear and start at 100: setStart(100) does nothing, while
	    // setStart(120) stores 120 and calls queueForFlush. With bit 8 set, setStart(100) still
	    // stores and calls touch.
	    if ((super.flags & 8) != 0 ? true : (this.start!=targetStart) ? true : false) {
	        this.start = targetStart;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setLength(int targetLength) {
	    // Same pattern as setStart; every setter below repeats it, differing only in how old and
	    // new values are compared.
	    if ((super.flags & 8) != 0 ? true : (length!=targetLength) ? true : false) {
	        length = targetLength;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setPosition(int targetPosition) {
	    if ((super.flags & 8) != 0 ? true : (this.position!=targetPosition) ? true : false) {
	        this.position = targetPosition;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setOrder(int targetOrder) {
	    if ((super.flags & 8) != 0 ? true : (this.order!=targetOrder) ? true : false) {
	        this.order = targetOrder;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setTitle(String targetTitle) {
	    // Objects.equals handles null, so setting null over null is no change, while null over "A"
	    // or "A" over null stores the new value.
	    if ((super.flags & 8) != 0 ? true : !Objects.equals(title, targetTitle)) {
	        title = targetTitle;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setChannel(int targetChannel) {
	    if ((super.flags & 8) != 0 ? true : (this.channel!=targetChannel) ? true : false) {
	        this.channel = targetChannel;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setOffset(int targetOffset) {
	    if ((super.flags & 8) != 0 ? true : (this.offset!=targetOffset) ? true : false) {
	        this.offset = targetOffset;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setHeadroom(int targetHeadroom) {
	    if ((super.flags & 8) != 0 ? true : (this.headroom!=targetHeadroom) ? true : false) {
	        this.headroom = targetHeadroom;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setFileId(int targetFileId) {
	    if ((super.flags & 8) != 0 ? true : (fileId!=targetFileId) ? true : false) {
	        fileId = targetFileId;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setRank(int targetRank) {
	    // Plain int compare: the value is stored only when it differs, unless bit 8 is set.
	    if ((super.flags & 8) != 0 ? true : (this.rank!=targetRank) ? true : false) {
	        this.rank = targetRank;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setPitch(int targetPitch) {
	    if ((super.flags & 8) != 0 ? true : (this.pitch!=targetPitch) ? true : false) {
	        this.pitch = targetPitch;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setVolume(float targetVolume) {
	    // Compares raw bit patterns, not values with ==. So 0.0f and -0.0f count as different and
	    // trigger a store, and a NaN set over the same NaN bit pattern counts as no change.
	    if ((super.flags & 8) != 0 ? true : (Float.floatToRawIntBits(volume)!=Float.floatToRawIntBits(targetVolume)) ? true : false) {
	        volume = targetVolume;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setFlags(int targetFlags) {
	    // This writes the track-level flags field, not super.flags; setting it to 8 therefore does
	    // not switch the setters into touch mode.
	    if ((super.flags & 8) != 0 ? true : (this.flags!=targetFlags) ? true : false) {
	        this.flags = targetFlags;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setCueLink(int targetSessionId) {
	    // The argument is compared with the stored link index, not with a resolved record, and
	    // stored with cues.setIndex.
	    if ((super.flags & 8) != 0 ? true : (cues.index!=targetSessionId) ? true : false) {
	        cues.setIndex(targetSessionId);
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setMixIn(int targetMixIn) {
	    if ((super.flags & 8) != 0 ? true : (this.mixIn!=targetMixIn) ? true : false) {
	        this.mixIn = targetMixIn;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setMixOut(int mixtrackId) {
	    // The argument is stored as it comes in, as a plain int in mixOut.
	    if ((super.flags & 8) != 0 ? true : (mixOut!=mixtrackId) ? true : false) {
	        mixOut = mixtrackId;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setLoopCount(int targetLoopCount) {
	    if ((super.flags & 8) != 0 ? true : (this.loopCount!=targetLoopCount) ? true : false) {
	        this.loopCount = targetLoopCount;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setBars(String targetBars) {
	    // Null-safe compare through Objects.equals, as in setTitle; rating, genre and label use
	    // the same test.
	    if ((super.flags & 8) != 0 ? true : (!Objects.equals(this.bars, targetBars))) {
	        this.bars = targetBars;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setArtist(int targetArtist) {
	    if ((super.flags & 8) != 0 ? true : (this.artist!=targetArtist) ? true : false) {
	        this.artist = targetArtist;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setPath(int targetPath) {
	    if ((super.flags & 8) != 0 ? true : (this.path!=targetPath) ? true : false) {
	        this.path = targetPath;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setRating(String targetRating) {
	    if ((super.flags & 8) != 0 ? true : (!Objects.equals(this.rating, targetRating))) {
	        this.rating = targetRating;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setGenre(String targetGenre) {
	    if ((super.flags & 8) != 0 ? true : (!Objects.equals(this.genre, targetGenre))) {
	        this.genre = targetGenre;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setEnergy(int targetEnergy) {
	    if ((super.flags & 8) != 0 ? true : (this.energy!=targetEnergy) ? true : false) {
	        this.energy = targetEnergy;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setStartOffset(int targetStartOffset) {
	    if ((super.flags & 8) != 0 ? true : (this.startOffset!=targetStartOffset) ? true : false) {
	        this.startOffset = targetStartOffset;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setEndOffset(int targetEndOffset) {
	    if ((super.flags & 8) != 0 ? true : (this.endOffset!=targetEndOffset) ? true : false) {
	        this.endOffset = targetEndOffset;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setBeats(int targetBeats) {
	    // Plain int compare; duration and extra have no matching setter in this class.
	    if ((super.flags & 8) != 0 ? true : (beats!=targetBeats) ? true : false) {
	        beats = targetBeats;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setStepSize(int targetStepSize) {
	    if ((super.flags & 8) != 0 ? true : (stepSize!=targetStepSize) ? true : false) {
	        stepSize = targetStepSize;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setRate(int targetRate) {
	    if ((super.flags & 8) != 0 ? true : (rate!=targetRate) ? true : false) {
	        rate = targetRate;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setLabel(String targetLabel) {
	    if ((super.flags & 8) != 0 ? true : !Objects.equals(label, targetLabel)) {
	        label = targetLabel;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setMode(int targetMode) {
	    if ((super.flags & 8) != 0 ? true : (mode!=targetMode) ? true : false) {
	        mode = targetMode;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setDelay(int targetDelay) {
	    if ((super.flags & 8) != 0 ? true : (this.delay!=targetDelay) ? true : false) {
	        this.delay = targetDelay;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setMeta(ConstraintView targetMetaItem) {
	    // The item is turned into an index with indexOf before the compare. So passing a different
	    // ConstraintView object that sits at the current index is no change, and the value is
	    // stored with meta.setValue.
	    if ((super.flags & 8) != 0 ? true : (meta.index!=indexOf(targetMetaItem)) ? true : false) {
	        meta.setValue(targetMetaItem);
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setTagIndex(int targetTagIndex) {
	    if ((super.flags & 8) != 0 ? true : (this.tagIndex!=targetTagIndex) ? true : false) {
	        this.tagIndex = targetTagIndex;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setGroup(int targetGroup) {
	    if ((super.flags & 8) != 0 ? true : (group!=targetGroup) ? true : false) {
	        group = targetGroup;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}

	public void setSlot(int targetSlot) {
	    // The last setter; it uses the same bit-8 rule and int compare as the others.
	    if ((super.flags & 8) != 0 ? true : (this.slot!=targetSlot) ? true : false) {
	        this.slot = targetSlot;
	        if ((super.flags & 8) != 0) {
	            touch();
	        } else {
	            queueForFlush();
	        }
	    }
	}


	/**
	 * Writes each field under a fixed tag number, and the numbers have gaps (3, 9, 13 and others
	 * are unused). Changing a tag here without changing readFrom and serializedSize makes stored
	 * data read back into the wrong fields.
	 */
	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedInt(1, fileId);
		writer.writeTaggedInt(2, pitch);
		writer.writeTaggedInt(4, flags);
		writer.writeTaggedInt(5, length);
		writer.writeTaggedInt(6, endOffset);
		writer.writeTaggedInt(7, startOffset);
		writer.writeTaggedInt(8, start);
		writer.writeTaggedInt(10, offset);
		writer.writeTaggedInt(11, rate);
		writer.writeTaggedInt(12, stepSize);
		writer.writeTaggedInt(14, headroom);
		// Only the link index goes to the wire, not the linked Song.
		writer.writeTaggedInt(15, cues.index);
		// The float is written whatever its value; serializedSize counts it with a size that does
		// not depend on the value.
		writer.writeTaggedFloat(16, volume);
		writer.writeTaggedInt(17, position);
		writer.writeTaggedString(18, rating);
		writer.writeTaggedInt(19, path);
		writer.writeTaggedInt(20, artist);
		writer.writeTaggedInt(21, beats);
		writer.writeTaggedString(22, label);
		writer.writeTaggedInt(26, mode);
		writer.writeTaggedInt(29, mixIn);
		writer.writeTaggedInt(30, mixOut);
		writer.writeTaggedInt(32, loopCount);
		// Markers go out as a list of nested messages under tag 36, and readFrom reads that tag
		// back as an item count.
		writer.writeTaggedMessageList(36, markers);
		writer.writeTaggedInt(41, tagIndex);
		writer.writeTaggedInt(42, meta.index);
		writer.writeTaggedInt(43, extra);
		writer.writeTaggedInt(46, energy);
		writer.writeTaggedString(49, genre);
		writer.writeTaggedString(50, bars);
		writer.writeTaggedInt(54, channel);
		writer.writeTaggedInt(55, slot);
		writer.writeTaggedInt(56, duration);
		writer.writeTaggedInt(57, delay);
		writer.writeTaggedInt(58, group);
		writer.writeTaggedString(59, title);
		writer.writeTaggedInt(60, rank);
		writer.writeTaggedInt(61, order);
	}

	@Override
	public void readFrom(BufferReader reader) {
		// Assigns fields directly instead of through the setters, so reading calls neither touch
		// nor queueForFlush for any field.
		fileId = reader.readIntValue(1);
		pitch = reader.readIntValue(2);
		flags = reader.readIntValue(4);
		length = reader.readIntValue(5);
		endOffset = reader.readIntValue(6);
		startOffset = reader.readIntValue(7);
		start = reader.readIntValue(8);
		offset = reader.readIntValue(10);
		rate = reader.readIntValue(11);
		stepSize = reader.readIntValue(12);
		headroom = reader.readIntValue(14);
		// Restores only the link index; the Song is resolved later, when getCueLink is called.
		cues.setIndex(reader.readIntValue(15));
		volume = reader.readFloatField(16);
		position = reader.readIntValue(17);
		rating = reader.readString(18);
		path = reader.readIntValue(19);
		artist = reader.readIntValue(20);
		beats = reader.readIntValue(21);
		label = reader.readString(22);
		mode = reader.readIntValue(26);
		mixIn = reader.readIntValue(29);
		mixOut = reader.readIntValue(30);
		loopCount = reader.readIntValue(32);
		// The order matters here: fillMarkers first makes the list hold as many empty Marker
		// objects as tag 36 gives, and then readEach fills those objects.
		fillMarkers(reader.readFixedIntField(36));
		reader.readEach(markers);
		tagIndex = reader.readIntValue(41);
		meta.setIndex(reader.readIntValue(42));
		extra = reader.readIntValue(43);
		energy = reader.readIntValue(46);
		genre = reader.readString(49);
		bars = reader.readString(50);
		channel = reader.readIntValue(54);
		slot = reader.readIntValue(55);
		duration = reader.readIntValue(56);
		delay = reader.readIntValue(57);
		group = reader.readIntValue(58);
		title = reader.readString(59);
		rank = reader.readIntValue(60);
		order = reader.readIntValue(61);
	}

	/**
	 * Clears the list and then appends size new Marker objects. For size 3 the list ends with
	 * three empty markers. For size 0, or any negative size, the loop body never runs and the list
	 * is left empty.
	 */
	private void fillMarkers(int size) {
		markers.clear();
		markers.ensureCapacity(size);
		while (size-- > 0) {
			markers.add(new Marker());
		}
	}

	/**
	 * Must add up exactly what writeTo emits, field for field and tag for tag; a mismatch gives a
	 * size that differs from the written bytes.
	 */
	@Override
	public int serializedSize() {
		int wireSize = 0;
		wireSize += WireSizes.taggedIntSize(1, fileId);
		wireSize += WireSizes.taggedIntSize(2, pitch);
		wireSize += WireSizes.taggedIntSize(4, flags);
		wireSize += WireSizes.taggedIntSize(5, length);
		wireSize += WireSizes.taggedIntSize(6, endOffset);
		wireSize += WireSizes.taggedIntSize(7, startOffset);
		wireSize += WireSizes.taggedIntSize(8, start);
		wireSize += WireSizes.taggedIntSize(10, offset);
		wireSize += WireSizes.taggedIntSize(11, rate);
		wireSize += WireSizes.taggedIntSize(12, stepSize);
		wireSize += WireSizes.taggedIntSize(14, headroom);
		wireSize += WireSizes.taggedIntSize(15, cues.index);
		// Takes only the tag, because a float field has a fixed width whatever its value.
		wireSize += WireSizes.taggedFloatSize(16);
		wireSize += WireSizes.taggedIntSize(17, position);
		wireSize += WireSizes.taggedStringSize(18, rating);
		wireSize += WireSizes.taggedIntSize(19, path);
		wireSize += WireSizes.taggedIntSize(20, artist);
		wireSize += WireSizes.taggedIntSize(21, beats);
		wireSize += WireSizes.taggedStringSize(22, label);
		wireSize += WireSizes.taggedIntSize(26, mode);
		wireSize += WireSizes.taggedIntSize(29, mixIn);
		wireSize += WireSizes.taggedIntSize(30, mixOut);
		wireSize += WireSizes.taggedIntSize(32, loopCount);
		// The size of the marker list depends on the current contents of markers, so it has to be
		// computed after any marker edit.
		wireSize += WireSizes.taggedMessageListSize(36, markers);
		wireSize += WireSizes.taggedIntSize(41, tagIndex);
		wireSize += WireSizes.taggedIntSize(42, meta.index);
		wireSize += WireSizes.taggedIntSize(43, extra);
		wireSize += WireSizes.taggedIntSize(46, energy);
		wireSize += WireSizes.taggedStringSize(49, genre);
		wireSize += WireSizes.taggedStringSize(50, bars);
		wireSize += WireSizes.taggedIntSize(54, channel);
		wireSize += WireSizes.taggedIntSize(55, slot);
		wireSize += WireSizes.taggedIntSize(56, duration);
		wireSize += WireSizes.taggedIntSize(57, delay);
		wireSize += WireSizes.taggedIntSize(58, group);
		wireSize += WireSizes.taggedStringSize(59, title);
		wireSize += WireSizes.taggedIntSize(60, rank);
		wireSize += WireSizes.taggedIntSize(61, order);
		return wireSize;
	}

	/**
	 * Compares every serialized field, including links by their lookup objects and markers by the
	 * list's equals. Objects.equals on int fields boxes them but gives the same result as !=, and
	 * the instanceof test lets a subclass instance compare equal.
	 */
	@Override
	public boolean equals(Object o) {
	    if(!(o instanceof MixTrack)) return false;
	    MixTrack other = (MixTrack) o;
	    if(!Objects.equals(this.fileId, other.fileId)) return false;
	    if(!Objects.equals(this.pitch, other.pitch)) return false;
	    if(!Objects.equals(this.flags, other.flags)) return false;
	    if(!Objects.equals(this.length, other.length)) return false;
	    if(!Objects.equals(this.endOffset, other.endOffset)) return false;
	    if(!Objects.equals(this.startOffset, other.startOffset)) return false;
	    if(!Objects.equals(this.start, other.start)) return false;
	    if(!Objects.equals(this.offset, other.offset)) return false;
	    if(!Objects.equals(this.rate, other.rate)) return false;
	    if(!Objects.equals(this.stepSize, other.stepSize)) return false;
	    if(this.headroom!=other.headroom) return false;
	    if(!Objects.equals(this.cues, other.cues)) return false;
	    // Volume is compared through Record.floatEquals rather than with ==.
	    if(!Record.floatEquals(this.volume, other.volume)) return false;
	    if(this.position!=other.position) return false;
	    if(!Objects.equals(this.rating, other.rating)) return false;
	    if(this.path!=other.path) return false;
	    if(this.artist!=other.artist) return false;
	    if(this.beats!=other.beats) return false;
	    if(!Objects.equals(this.label, other.label)) return false;
	    if(this.mode!=other.mode) return false;
	    if(this.mixIn!=other.mixIn) return false;
	    if(this.mixOut!=other.mixOut) return false;
	    if(this.loopCount!=other.loopCount) return false;
	    if(!Objects.equals(markers, other.markers)) return false;
	    if(!Objects.equals(this.tagIndex, other.tagIndex)) return false;
	    if(!Objects.equals(this.meta, other.meta)) return false;
	    if(this.extra!=other.extra) return false;
	    if(this.energy!=other.energy) return false;
	    if(!Objects.equals(this.genre, other.genre)) return false;
	    if(!Objects.equals(this.bars, other.bars)) return false;
	    if(!Objects.equals(this.channel, other.channel)) return false;
	    if(this.slot!=other.slot) return false;
	    if(this.duration!=other.duration) return false;
	    if(!Objects.equals(this.delay, other.delay)) return false;
	    if(!Objects.equals(this.group, other.group)) return false;
	    if(!Objects.equals(this.title, other.title)) return false;
	    if(this.rank!=other.rank) return false;
	    if(this.order!=other.order) return false;
	    return true;
	}

	/**
	 * Returns the shared descriptor that marks this record's type.
	 */
	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.cueType;
	}

}
