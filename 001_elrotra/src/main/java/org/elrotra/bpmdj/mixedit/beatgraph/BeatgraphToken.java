/*
 * Holds one cached record with beat and track position references, a channel, a voice and a
 * timestamp, serialized as five tagged fields. Setters keep four sorted indexes in the shared
 * static registry in step with the record. While flag 8 is set, a setter writes the field and
 * flushUpdates inserts the record into every index. Otherwise a setter compares old and new
 * values, and only on a real change does it notify the affected indexes around the write and call
 * notifyChanged. registry must be set, as the BeatgraphIndex constructor does, before any call
 * reaches it.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.bpmdj.mixedit.playback.CueFinder;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class BeatgraphToken extends Record {
	public FileTokenRef beatKey = new FileTokenRef();
	public int channel;
	public SortKey trackPosition = new SortKey();
	public int voice;
	public long timestamp;
	/**
	 * Shared by all tokens. Any registry call made while it is null throws.
	 */
	public static CueFinder registry;

	/* clears flag 8, inserts the token into every index and notifies the registry */
	private void flushUpdates() {
		// Flag 8 is cleared first, so later setter calls on this record take the
		// compare-and-notify path instead of inserting again.
		flags &= ~8;
		registry.beatOrder.insertHandle((FlaggedItem) this);
		registry.beatPositionOrder.insertHandle((FlaggedItem) this);
		registry.positionOrder.insertHandle((FlaggedItem) this);
		registry.voiceOrder.insertHandle((FlaggedItem) this);
		this.notifyChanged();
	}

	/* gets the beat for the phrase */
	public final int getBeat() {
		return beatKey.index;
	}

	/* gets the track for this phrase */
	public final Track getElement() {
		return (Track) beatKey.getValue();
	}

	/* gets the channel */
	public final int getChannel() {
		return channel;
	}

	/* gets the position */
	public final int getPosition() {
		return trackPosition.index;
	}

	/* gets the span referenced by the position */
	public final BeatgraphTrack getTrack() {
		return (BeatgraphTrack) trackPosition.getValue();
	}

	/* gets the voice */
	public final int getVoice() {
		return voice;
	}

	/* returns the timestamp */
	public final long getTimestamp() {
		return timestamp;
	}

	/* sets the channel */
	public void setChannel(int _channel) {
		// No index sorts on channel, so a real change only calls notifyChanged; an equal value
		// does nothing.
		if ((flags & 8) != 0) {
			this.channel = _channel;
			flushUpdates();
		} else {
			int NNNeq = 0;
			NNNeq |= this.channel != _channel ? 1 : 0;
			if (NNNeq != 0) {
				this.channel = _channel;
				this.notifyChanged();
			}
		}
	}

	/* sets the voice */
	public void setVoice(int _voice) {
		if ((flags & 8) != 0) {
			this.voice = _voice;
			flushUpdates();
		} else {
			int NNNeq = 0;
			// Only voiceOrder sorts on voice, so it is the one index notified: once while the old
			// voice is still stored and once after the write.
			boolean voiceChanged = this.voice != _voice;
			NNNeq |= voiceChanged ? 1 : 0;
			if (NNNeq != 0) {
				if (voiceChanged) {
					registry.voiceOrder.notifyAdded((FlaggedItem) this);
				}
				this.voice = _voice;
				if (voiceChanged) {
					registry.voiceOrder.notifyRemoved((FlaggedItem) this);
				}
				this.notifyChanged();
			}
		}
	}

	/* sets the phrase's timestamp */
	public void setTimestamp(long _timestamp) {
		if ((flags & 8) != 0) {
			this.timestamp = _timestamp;
			flushUpdates();
		} else {
			int NNNeq = 0;
			NNNeq |= this.timestamp != _timestamp ? 1 : 0;
			if (NNNeq != 0) {
				this.timestamp = _timestamp;
				this.notifyChanged();
			}
		}
	}

	/* sets both the track and the element at the same time */
	public void setTrackAndElement(BeatgraphTrack _track,Track _element) {
		if ((flags & 8) != 0) {
			this.trackPosition.setValue(_track);
			this.beatKey.setValue(_element);
			flushUpdates();
		} else {
			int NNNeq = 0;
			// The new values are compared through indexOf against the stored indexes, so passing
			// the current track and element raises no notification.
			boolean positionChanged = this.trackPosition.index != this.indexOf(_track);
			NNNeq |= positionChanged ? 1 : 0;
			boolean beatChanged = this.beatKey.index != this.indexOf(_element);
			NNNeq |= beatChanged ? 1 : 0;
			if (NNNeq != 0) {
				if (beatChanged) {
					registry.beatOrder.notifyAdded((FlaggedItem) this);
				}
				// beatPositionOrder sorts on both keys, so a change to either notifies it. E.g. a
				// new track with the same element notifies beatPositionOrder and positionOrder and
				// leaves beatOrder alone.
				if (positionChanged || beatChanged) {
					registry.beatPositionOrder.notifyAdded((FlaggedItem) this);
				}
				if (positionChanged) {
					registry.positionOrder.notifyAdded((FlaggedItem) this);
				}
				this.trackPosition.setValue(_track);
				this.beatKey.setValue(_element);
				if (beatChanged) {
					registry.beatOrder.notifyRemoved((FlaggedItem) this);
				}
				if (positionChanged || beatChanged) {
					registry.beatPositionOrder.notifyRemoved((FlaggedItem) this);
				}
				if (positionChanged) {
					registry.positionOrder.notifyRemoved((FlaggedItem) this);
				}
				this.notifyChanged();
			}
		}
	}

	@Override
	public void writeTo(WireWriter writer) {
		// Tag numbers must stay in step with readFrom and serializedSize. The order on the wire
		// differs from the order the fields are declared in.
		writer.writeTaggedInt(1, trackPosition.index);
		writer.writeTaggedInt(2, beatKey.index);
		writer.writeTaggedLong(3, timestamp);
		writer.writeTaggedInt(4, voice);
		writer.writeTaggedInt(5, channel);
	}

	@Override
	public void readFrom(BufferReader reader) {
		// Only indexes and plain values are read here; no index is notified during a read.
		trackPosition.setIndex(reader.readIntValue(1));
		beatKey.setIndex(reader.readIntValue(2));
		timestamp = reader.readLongValue(3);
		voice = reader.readIntValue(4);
		channel = reader.readIntValue(5);
	}

	@Override
	public int serializedSize() {
		int NSize = 0;
		NSize += WireSizes.taggedIntSize(1, trackPosition.index);
		NSize += WireSizes.taggedIntSize(2, beatKey.index);
		NSize += WireSizes.taggedLongSize(3, timestamp);
		NSize += WireSizes.taggedIntSize(4, voice);
		NSize += WireSizes.taggedIntSize(5, channel);
		return NSize;
	}

	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof BeatgraphToken)) {
			return false;
		}
		BeatgraphToken other = (BeatgraphToken) _other;
		if (!Objects.equals(trackPosition, other.trackPosition)) {
			return false;
		}
		if (!Objects.equals(beatKey, other.beatKey)) {
			return false;
		}
		if (timestamp != other.timestamp) {
			return false;
		}
		if (voice != other.voice) {
			return false;
		}
		if (channel != other.channel) {
			return false;
		}
		return true;
	}

	/**
	 * Every real change ends here, which hands this record to registry.release.
	 */
	public void notifyChanged() {
		registry.release((FlaggedItem) this);
	}

	public boolean isDirty() {
		return registry.isStale((FlaggedItem) this);
	}

	public static FlaggedItem getActive() {
		return (FlaggedItem) registry.create();
	}

	public void remove() {
		registry.destroy((FlaggedItem) this);
	}

	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.beatgraphTokenBase;
	}
}
