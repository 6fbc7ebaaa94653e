/*
 * Holds one mix session as a cache record: text fields, timing and level numbers, three references
 * to other records kept by index in holder objects, and an attribute set. Each setter stores its
 * value and reports to the static manager through notifyChanged, but only when the value differs,
 * unless flag 8 is set. The title is also the key of the manager's sorted session index, so
 * changing it informs that index too. writeTo, readFrom and serializedSize share one tag layout.
 * MixSessionType reads tags 8, 18, 19 and 23 of that layout, so any tag must change in every one
 * of these places together.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.Snapshot;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class MixSession extends Record
{
	public String name;
	public String filePath;
	public long duration;
	public int channel;
	public int beatCount;
	public long lastModified;
	/**
	 * The reference is stored by index. getMusicKey casts the resolved value to Track, and
	 * setMusicKey decides whether anything changed by comparing indexes rather than objects.
	 */
	public FileTokenRef musicKey = new FileTokenRef();
	public long startTime;
	public int sequence;
	public double pitch;
	public float gain;
	public double tempo;
	public double volume;
	public int priority;
	public PointHolder beginPoint = new PointHolder();
	public PointHolder endPoint = new PointHolder();
	public String artist;
	public String album;
	public int rating;
	/**
	 * Every session shares this field. MixSessionTracker's constructor assigns it, and
	 * notifyChanged, unregisterSession, getCurrent and the title index all go through it, so it
	 * must be set before any setter or getCurrent runs.
	 */
	public static MixLibrary manager;
	public long offset;
	public String title;
	/**
	 * setAttributes copies into this instance and never replaces it, so the object that writeTo
	 * and equals read stays the same one.
	 */
	public AttributeSet attributes = new AttributeSet();

	// While flag 8 is set, any setter clears it, puts the session into the title index and notifies.
	private void resetFlagAndNotify() {
		// The bit is cleared first, so only the first setter call after the flag is set does the
		// index insertion. Later calls take the compare-then-notify path.
		flags &= ~8;
		MixSession.manager.sessionComparator.insertHandle((Song) this);
		notifyChanged();
	}


	public final int getSequence() { return sequence; }


	public final String getTitle() { return title; }


	public final AttributeSet getAttributes() { return attributes; }


	public final long getDuration() { return duration; }


	public final double getTempo() { return tempo; }


	public final String getArtist() { return artist; }


	public final String getAlbum() { return album; }


	public final String getFilePath() { return filePath; }


	/**
	 * The cast throws ClassCastException if the holder's resolved value is not a Track.
	 */
	public final Track getMusicKey() { return (Track) musicKey.getValue(); }


	public final double getVolume() { return volume; }


	/**
	 * Returns the stored index without resolving the referenced Snapshot, unlike getBeginPoint.
	 */
	public final int getBeginIndex() { return beginPoint.index; }


	public final Snapshot getBeginPoint() { return (Snapshot) beginPoint.getValue(); }


	public final long getOffset() { return offset; }


	public final long getStartTime() { return startTime; }


	public final int getBeatCount() { return beatCount; }


	public final float getGain() { return gain; }


	public final double getPitch() { return pitch; }


	public final int getRating() { return rating; }


	public final int getChannel() { return channel; }


	public final Snapshot getEndPoint() { return (Snapshot) endPoint.getValue(); }


	public final int getPriority() { return priority; }


	public final String getName() { return name; }


	public final long getLastModified() { return lastModified; }

	public void setSequence(int newValue)
	{
		// In this branch the value is written and notified even when it equals the old one. Every
		// setter below follows the same two-branch pattern.
		if ((flags & 8) != 0)
		{
			this.sequence = newValue;
			resetFlagAndNotify();
		}
		else if (this.sequence != newValue)
		{
			this.sequence = newValue;
			notifyChanged();
		}
	}

	public void setTitle(String newValue)
	{
		if ((flags & 8) != 0)
		{
			this.title = newValue;
			resetFlagAndNotify();
		}
		else if (!Objects.equals(this.title, newValue))
		{
			// the title is the index key, so the index is told before and after it changes
			MixSession.manager.sessionComparator.notifyAdded((Song) this);
			// The assignment sits between the two comparator calls, so the first call sees the old
			// title and the second sees the new one.
			this.title = newValue;
			MixSession.manager.sessionComparator.notifyRemoved((Song) this);
			notifyChanged();
		}
	}

	public void setAttributes(AttributeSet newValue)
	{
		if ((flags & 8) != 0)
		{
			this.attributes.copyFrom(newValue);
			resetFlagAndNotify();
		}
		else if (compareKeys(this.attributes, newValue) != 0)
		{
			// This runs only when compareKeys reports a difference. The contents are then copied
			// into the existing set.
			this.attributes.copyFrom(newValue);
			notifyChanged();
		}
	}

	public void setDuration(long newValue)
	{
		if ((flags & 8) != 0)
		{
			this.duration = newValue;
			resetFlagAndNotify();
		}
		else if (this.duration != newValue)
		{
			this.duration = newValue;
			notifyChanged();
		}
	}

	public void setTempo(double newValue)
	{
		if ((flags & 8) != 0)
		{
			this.tempo = newValue;
			resetFlagAndNotify();
		}
		else if (Double.doubleToRawLongBits(this.tempo) != Double.doubleToRawLongBits(newValue))
		{
			// The raw-bit test treats NaN with the same bit pattern as unchanged. It treats 0.0
			// against -0.0 as a change, so setTempo(-0.0) on a tempo of 0.0 notifies. setVolume
			// and setPitch behave the same way.
			this.tempo = newValue;
			notifyChanged();
		}
	}

	public void setArtist(String newValue)
	{
		if ((flags & 8) != 0)
		{
			this.artist = newValue;
			resetFlagAndNotify();
		}
		else if (!Objects.equals(this.artist, newValue))
		{
			this.artist = newValue;
			notifyChanged();
		}
	}

	public void setAlbum(String newValue)
	{
		if ((flags & 8) != 0)
		{
			this.album = newValue;
			resetFlagAndNotify();
		}
		else if (!Objects.equals(this.album, newValue))
		{
			this.album = newValue;
			notifyChanged();
		}
	}

	public void setFilePath(String newValue)
	{
		if ((flags & 8) != 0)
		{
			this.filePath = newValue;
			resetFlagAndNotify();
		}
		else if (!Objects.equals(this.filePath, newValue))
		{
			this.filePath = newValue;
			notifyChanged();
		}
	}

	public void setMusicKey(Track newValue)
	{
		if ((flags & 8) != 0)
		{
			musicKey.setValue(newValue);
			resetFlagAndNotify();
		}
		else if (musicKey.index != indexOf(newValue))
		{
			// Change is judged by indexOf(newValue) against the stored index. A different Track
			// object that maps to the same index therefore causes no notification. setBeginPoint
			// and setEndPoint do the same.
			musicKey.setValue(newValue);
			notifyChanged();
		}
	}

	public void setVolume(double newValue)
	{
		if ((flags & 8) != 0)
		{
			this.volume = newValue;
			resetFlagAndNotify();
		}
		else if (Double.doubleToRawLongBits(this.volume) != Double.doubleToRawLongBits(newValue))
		{
			this.volume = newValue;
			notifyChanged();
		}
	}

	public void setBeginPoint(Snapshot newValue)
	{
		if ((flags & 8) != 0)
		{
			beginPoint.setValue(newValue);
			resetFlagAndNotify();
		}
		else if (beginPoint.index != indexOf(newValue))
		{
			beginPoint.setValue(newValue);
			notifyChanged();
		}
	}

	public void setOffset(long newValue)
	{
		if ((flags & 8) != 0)
		{
			this.offset = newValue;
			resetFlagAndNotify();
		}
		else if (this.offset != newValue)
		{
			this.offset = newValue;
			notifyChanged();
		}
	}

	public void setStartTime(long newValue)
	{
		if ((flags & 8) != 0)
		{
			this.startTime = newValue;
			resetFlagAndNotify();
		}
		else if (this.startTime != newValue)
		{
			this.startTime = newValue;
			notifyChanged();
		}
	}

	public void setBeatCount(int newValue)
	{
		if ((flags & 8) != 0)
		{
			this.beatCount = newValue;
			resetFlagAndNotify();
		}
		else if (this.beatCount != newValue)
		{
			this.beatCount = newValue;
			notifyChanged();
		}
	}

	public void setGain(float newValue)
	{
		if ((flags & 8) != 0)
		{
			this.gain = newValue;
			resetFlagAndNotify();
		}
		else if (Float.floatToRawIntBits(this.gain) != Float.floatToRawIntBits(newValue))
		{
			// This uses the same raw-bit rule as setTempo, applied to the float's 32-bit pattern.
			this.gain = newValue;
			notifyChanged();
		}
	}

	public void setPitch(double newValue)
	{
		if ((flags & 8) != 0)
		{
			this.pitch = newValue;
			resetFlagAndNotify();
		}
		else if (Double.doubleToRawLongBits(this.pitch) != Double.doubleToRawLongBits(newValue))
		{
			this.pitch = newValue;
			notifyChanged();
		}
	}

	public void setRating(int newValue)
	{
		if ((flags & 8) != 0)
		{
			this.rating = newValue;
			resetFlagAndNotify();
		}
		else if (this.rating != newValue)
		{
			this.rating = newValue;
			notifyChanged();
		}
	}

	public void setChannel(int newValue)
	{
		if ((flags & 8) != 0)
		{
			this.channel = newValue;
			resetFlagAndNotify();
		}
		else if (this.channel != newValue)
		{
			this.channel = newValue;
			notifyChanged();
		}
	}

	public void setEndPoint(Snapshot newValue)
	{
		if ((flags & 8) != 0)
		{
			endPoint.setValue(newValue);
			resetFlagAndNotify();
		}
		else if (endPoint.index != indexOf(newValue))
		{
			endPoint.setValue(newValue);
			notifyChanged();
		}
	}

	public void setPriority(int newValue)
	{
		if ((flags & 8) != 0)
		{
			this.priority = newValue;
			resetFlagAndNotify();
		}
		else if (this.priority != newValue)
		{
			this.priority = newValue;
			notifyChanged();
		}
	}

	public void setName(String newValue)
	{
		if ((flags & 8) != 0)
		{
			this.name = newValue;
			resetFlagAndNotify();
		}
		else if (!Objects.equals(this.name, newValue))
		{
			this.name = newValue;
			notifyChanged();
		}
	}

	public void setLastModified(long newValue)
	{
		if ((flags & 8) != 0)
		{
			this.lastModified = newValue;
			resetFlagAndNotify();
		}
		else if (this.lastModified != newValue)
		{
			this.lastModified = newValue;
			notifyChanged();
		}
	}

    public void setNameAndFilePath(String newName, String newFilePath)
    {
        if ((flags & 8) != 0)
        {
            this.name = newName;
            this.filePath = newFilePath;
            resetFlagAndNotify();
        }
        else if (!Objects.equals(this.name, newName) | !Objects.equals(this.filePath, newFilePath))
        {
            // A difference in either field is enough. Both fields are assigned and one
            // notifyChanged covers the pair. The non-short-circuit | evaluates both comparisons
            // but gives the same result that || would.
            this.name = newName;
            this.filePath = newFilePath;
            notifyChanged();
        }
    }

    @Override
    public void writeTo(WireWriter writer)
    {
        // Tags 7, 9, 10 and 24 are never written. Fields are written in ascending tag order.
        writer.writeTaggedString(1, name);
        writer.writeTaggedString(2, filePath);
        writer.writeTaggedInt(3, channel);
        writer.writeTaggedInt(4, beatCount);
        writer.writeTaggedLong(5, duration);
        writer.writeTaggedLong(6, lastModified);
        // Only the reference's index goes to the wire, never the referenced record itself. The
        // same holds for tags 18 and 19.
        writer.writeTaggedInt(8, musicKey.index);
        writer.writeTaggedLong(11, startTime);
        writer.writeTaggedInt(12, sequence);
        writer.writeTaggedDouble(13, pitch);
        writer.writeTaggedFloat(14, gain);
        writer.writeTaggedDouble(15, tempo);
        writer.writeTaggedDouble(16, volume);
        writer.writeTaggedInt(17, priority);
        writer.writeTaggedInt(18, beginPoint.index);
        writer.writeTaggedInt(19, endPoint.index);
        writer.writeTaggedString(20, artist);
        writer.writeTaggedString(21, album);
        writer.writeTaggedInt(22, rating);
        writer.writeTaggedRef(23, attributes);
        writer.writeTaggedLong(25, offset);
        writer.writeTaggedString(26, title);
    }

    @Override
    public void readFrom(BufferReader source)
    {
        // Fields are assigned directly instead of through setters. Loading therefore triggers no
        // notifyChanged, no flag-8 handling and no title-index update.
        this.name = source.readString(1);
        this.filePath = source.readString(2);
        this.channel = source.readIntValue(3);
        this.beatCount = source.readIntValue(4);
        this.duration = source.readLongValue(5);
        this.lastModified = source.readLongValue(6);
        // Only the index is restored. getMusicKey resolves the Track through the holder's getValue
        // when it is asked.
        this.musicKey.setIndex(source.readIntValue(8));
        this.startTime = source.readLongValue(11);
        this.sequence = source.readIntValue(12);
        this.pitch = source.readDoubleField(13);
        this.gain = source.readFloatField(14);
        this.tempo = source.readDoubleField(15);
        this.volume = source.readDoubleField(16);
        this.priority = source.readIntValue(17);
        this.beginPoint.setIndex(source.readIntValue(18));
        this.endPoint.setIndex(source.readIntValue(19));
        this.artist = source.readString(20);
        this.album = source.readString(21);
        this.rating = source.readIntValue(22);
        // The ints are read into the existing attribute set rather than a new one, which keeps the
        // instance that the rest of the record uses.
        source.readIntsInto(23, this.attributes);
        this.offset = source.readLongValue(25);
        this.title = source.readString(26);
    }

    @Override
    public int serializedSize()
    {
        // The result must match the bytes that writeTo produces, field by field with the same
        // tags. Adding a field in one of the two places but not the other breaks that match.
        int size = 0;
        size += WireSizes.taggedStringSize(1, name);
        size += WireSizes.taggedStringSize(2, filePath);
        size += WireSizes.taggedIntSize(3, channel);
        size += WireSizes.taggedIntSize(4, beatCount);
        size += WireSizes.taggedLongSize(5, duration);
        size += WireSizes.taggedLongSize(6, lastModified);
        size += WireSizes.taggedIntSize(8, musicKey.index);
        size += WireSizes.taggedLongSize(11, startTime);
        size += WireSizes.taggedIntSize(12, sequence);
        // The double and float sizes take only the tag, so their encoded width does not depend on
        // the value.
        size += WireSizes.taggedDoubleSize(13);
        size += WireSizes.taggedFloatSize(14);
        size += WireSizes.taggedDoubleSize(15);
        size += WireSizes.taggedDoubleSize(16);
        size += WireSizes.taggedIntSize(17, priority);
        size += WireSizes.taggedIntSize(18, beginPoint.index);
        size += WireSizes.taggedIntSize(19, endPoint.index);
        size += WireSizes.taggedStringSize(20, artist);
        size += WireSizes.taggedStringSize(21, album);
        size += WireSizes.taggedIntSize(22, rating);
        size += WireSizes.taggedRefSize(23, attributes);
        size += WireSizes.taggedLongSize(25, offset);
        size += WireSizes.taggedStringSize(26, title);
        return size;
    }

	/**
	 * Compares the same 22 fields that are serialized. The instanceof test returns false for null
	 * and accepts subclasses. Inherited flags are not compared.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof MixSession))
			return false;

		MixSession mixSession = (MixSession) other;

		if (!Objects.equals(name, mixSession.name))
			return false;
		if (!Objects.equals(filePath, mixSession.filePath))
			return false;
		if (channel != mixSession.channel)
			return false;
		if (beatCount != mixSession.beatCount)
			return false;
		if (duration != mixSession.duration)
			return false;
		if (lastModified != mixSession.lastModified)
			return false;
		// The reference holders and the attribute set are compared through their own equals.
		if (!Objects.equals(musicKey, mixSession.musicKey))
			return false;
		if (startTime != mixSession.startTime)
			return false;
		if (sequence != mixSession.sequence)
			return false;
		if (!Record.doubleEquals(pitch, mixSession.pitch))
			return false;
		if (!Record.floatEquals(gain, mixSession.gain))
			return false;
		if (!Record.doubleEquals(tempo, mixSession.tempo))
			return false;
		if (!Record.doubleEquals(volume, mixSession.volume))
			return false;
		if (priority != mixSession.priority)
			return false;
		if (!Objects.equals(beginPoint, mixSession.beginPoint))
			return false;
		if (!Objects.equals(endPoint, mixSession.endPoint))
			return false;
		if (!Objects.equals(artist, mixSession.artist))
			return false;
		if (!Objects.equals(album, mixSession.album))
			return false;
		if (rating != mixSession.rating)
			return false;
		if (!Objects.equals(attributes, mixSession.attributes))
			return false;
		if (offset != mixSession.offset)
			return false;
		if (!Objects.equals(title, mixSession.title))
			return false;

		return true;
	}

    public void notifyChanged()
    {
        // Every setter's change path ends here and hands this session to the shared manager's
        // register.
        manager.register((Song) this);
    }

	/**
	 * This is static: it asks the shared manager to create a record and casts it to Song. It
	 * throws NullPointerException if manager has not been assigned yet.
	 */
	public static Song getCurrent() { return (Song) manager.create(); }

	@Override
	public TypeDescriptor getHeader()
	{
		return BeatgraphTypes.phraseType;
	}


	/**
	 * This is the counterpart of notifyChanged's register call and goes to the same shared
	 * manager.
	 */
	public void unregisterSession()
    {
        manager.unregister((Song) this);
    }

}
