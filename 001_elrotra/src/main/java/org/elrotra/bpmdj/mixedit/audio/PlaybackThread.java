/*
 * Runs a background loop that decodes the selected track into an AudioRingBuffer read by an
 * AudioSink. Other threads only set fields: PositionUpdater stores nextTrack and bumps
 * requestCounter, and seek stores pendingSeek. Each pass applies these through checkTrackChange,
 * reserves a 16384-float slot and fills it with fillBlock. A new track starts with a linear fade
 * in. A decode failure evicts the decoder, after which slots are filled with silence. requestStop
 * ends the loop, and the shutdown code then returns the decoder to the cache and clears the
 * selection.
 */
package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.buffer.AudioRingBuffer;
import org.elrotra.bpmdj.mixedit.audio.buffer.BufferSlot;
import org.elrotra.bpmdj.mixedit.audio.render.AudioMixing;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.decode.DecodeException;
import org.elrotra.bpmdj.mixedit.decode.Mp3Stream;
import org.elrotra.bpmdj.mixedit.playback2.EqSettings;
import org.elrotra.events.IntSetting;
import org.elrotra.events.ScheduledTask;

/**
 * This thread is responsible for collecting data from the decoder and ensuring a proper buffer for play back
 */
public final class PlaybackThread extends Thread
{
    /**
     * Currently selected song
     */
    EntryGroup song;
    
    /**
     * Entry selected from the song
     */
    EntryInfo nextTrack;
    
    /**
     * Incremented whenever the selection changes
     */
    int requestCounter;

    /**
     * Currently running song
     */
    private EntryInfo currentTrack;
    /**
     * Refreshed from currentTrack in loadTrack; it supplies the write position and the equalizer
     * bands given to the decoder.
     */
    private EqSettings bufferCache = new EqSettings();
    
    /**
     * Last request counter applied in the run loop
     */
    private int appliedRequest;
    
    /**
     * Major updates propageted to listeners
     */
    public TrackSelection trackSelector = new TrackSelection();

    /**
     * Current playback position, -1 if unknown
     */
    public IntSetting positionTracker = new IntSetting(-1);
    
    private Mp3Stream activeHandle;
    
    /**
     * Buffer filled by this thread and read by the attached sink
     */
    private final AudioRingBuffer blockQueue = new AudioRingBuffer();  
    
    /**
     * -1 means no seek is pending.
     */
    private int pendingSeek = -1;

    private final ScheduledTask positionUpdater;
    
    @Override
    public void run()
    {
        while (running)
        {
            // True when a selection change or a seek was applied in this pass.
            boolean updateResults = checkTrackChange();
            
            if (currentTrack == null)
            {
                try
                {
                    Thread.sleep(100);
                    continue;
                } catch (InterruptedException ex)
                {
                    continue;
                }
            }
            
            // try to lock a buffer for fill
            int bufferMode = updateResults ? 2 : -1;
            BufferSlot slot = null;
            // Uses mode 2 after a change and -1 otherwise, polling every 150 ms until a slot is
            // free. If running turns false, slot stays null and the fill loop is skipped.
            while (running && ((slot = blockQueue.reserve(16384, bufferMode)) == null))
            {
                try
                {
                    Thread.sleep(150);
                } catch (InterruptedException ex)
                {
                }
            }
            
            // fill the buffer
            while (running)
            {
                try
                {
                    fillBlock(slot);
                    break;
                } catch (DecodeException dex)
                {
                    // The failing decoder is reported and evicted, so the retry runs with
                    // activeHandle null, fillBlock writes silence, and the loop ends.
                    AppContext.mp3Cache.releaseFailed(dex);
                    releaseHandle();
                }
            }
        }

        // close
        acquireHandle();
        // Shutdown: the decoder goes back to the cache, and trackSelector observers see null.
        removeSongListener(this.song);
        song = null;
        nextTrack = null;
        currentTrack = null;
        trackSelector.select(null);
        requestCounter = 0;
        appliedRequest = 0;
    }
    
    /**
     * Gain increment per sample while fading in
     */
    private static float gainStep = 2.2675737e-05F;
    /**
     * Passed to mp3Cache.obtain: 1 in debug mode, 0 otherwise.
     */
    private static int enableFlag = 0;
    
    public void attachBuffer(AudioSink sink)
    {
        // The queue is reset before it is handed to the sink as its next source.
        this.blockQueue.reset();
        sink.setNextSource(blockQueue);
    }
    
    /**
     * Requests a seek, which is applied by the playback loop
     * @param onePercent 
     */
    public void seek(int onePercent)
    {
        // The seek is only stored; checkTrackChange applies it once a track is loaded, so a seek
        // made with no track stays pending.
        pendingSeek = onePercent;
    }
    
    /**
     * 
     * @param song 
     */
    public void setSong(EntryGroup song)
    {
        // Selecting the same group again does nothing; otherwise the position updater moves from
        // the old group to the new one.
        if (this.song == song) return;
        
        removeSongListener(this.song);
        this.song = song;                
        addSongListener(this.song);
    }
    
    private volatile boolean running = true;

    private void acquireHandle()
    {
        // Returns the decoder to the cache for reuse, whereas releaseHandle evicts it; both leave
        // activeHandle null.
        AppContext.mp3Cache.cacheDecoder(activeHandle);
        activeHandle = null;        
    }
    
    private void releaseHandle()
    {
        AppContext.mp3Cache.evictDecoder(activeHandle);
        activeHandle = null;
    }

    public PlaybackThread()
    {
        // reacts to changes of the song
        positionUpdater = new PositionUpdater(this);
    }
    
    public static void setDebug(boolean debugMode)
    {
        enableFlag = debugMode ? 1 : 0;
    }

    /**
     * Ensures that the next track is loaded
     * @return true if the state changed
     */
    private boolean loadTrack()
    {
        // A mismatch means at least one change is pending; only the latest nextTrack is applied.
        if (requestCounter != appliedRequest)
        {
            appliedRequest = requestCounter;
            {
                currentTrack = nextTrack;
                bufferCache.update(currentTrack);
                // The previous decoder goes back to the cache before a new one is obtained.
                acquireHandle();       
                if (currentTrack == null)
                {
                    // got a null song => turn volume and track selection to 0
                    trackSelector.select(null);
                } else
                {
                    // Each new track restarts its fade in from silence.
                    fadeGain = 0; 
                    activeHandle = AppContext.mp3Cache.obtain(currentTrack,  enableFlag, currentTrack.wasEnabled);
                    if (activeHandle == null)
                    {
                        // stop if loading song failed
                        trackSelector.select(null);
                    }
                    else
                    {
                        activeHandle.setWritePos(bufferCache.writePos);
                        // A stream a mix clip had comes back with that clip's equalizer; the song plays flat.
                        activeHandle.readFloats(bufferCache.bands);
                        // Reading starts at 80% of the stream length, e.g. a length of 1000000
                        // gives readPosition 800000.
                        readPosition = (int) (0.8 * (activeHandle.getLength()));
                        trackSelector.select(currentTrack);
                    }
                }
                // Reports a change even when the track is null or fails to load, so the next
                // reservation uses mode 2.
                return true;
            }
        }
        return false; 
    }
    
    private boolean checkTrackChange()
    {
        boolean retVal = loadTrack();
        int seekPosition = pendingSeek;
        if (seekPosition != -1)
        {
            if (currentTrack != null)
            {
                // The seek value is scaled by currentTrack.position, the same factor fillBlock
                // divides by for positionTracker.
                readPosition = currentTrack.position * seekPosition;
                pendingSeek = -1;
                retVal = true;
            }
        }
        return retVal;
    }

    private int readPosition = 0;
    private float fadeGain = 0;

    private void removeSongListener(EntryGroup g)
    {
        if (g == null) return;
        g.removeObserver(positionUpdater);
    }

    private void addSongListener(EntryGroup g)
    {
        if (g == null) return;
        g.addWeakObserver(positionUpdater);
    }

    public void requestStop()
    {
        running = false;        
    }

    private void fillBlock(BufferSlot slot) throws DecodeException
    {
        // fill in
        slot.target = null;
        slot.offset = (int) (currentTrack.position);
        slot.index = 2;
        slot.begin = -(1 << 4);
        
        float[] targetBuffer = blockQueue.samples;
        
        if (activeHandle == null)
        {
            // With no decoder, the slot is filled with 16384 zeros and readPosition still
            // advances.
            readPosition += 8192;
            for (int i = slot.base, to = slot.base + 16384; i != to; i++)
            {
                targetBuffer[i] = 0;
            }
            return;
        }
        
        // The read uses the old position, and only the next read wraps. Example: length 100000 and
        // readPosition 98304 read at 98304; the new position, 106496, exceeds the length, so it
        // becomes 0.
        int old = readPosition;
        readPosition += 8192;
        if (readPosition > activeHandle.getLength())
        {
            readPosition = 0;
        }
        positionTracker.setValue(readPosition / currentTrack.position);

        // read count frames
        int readCount = activeHandle.readSamples(old, 8192) & 0xffff;

        float[] samples = activeHandle.pcmBuffer;
        // readCount, kept to its low 16 bits and so 0..65535, goes with the decoder's pcmBuffer
        // into the 16384 floats starting at slot.base.
        AudioMixing.copyRing(samples, readCount, targetBuffer, slot.base, 16384);

        if (fadeGain < 1) // fade in
        {
            // Each value is scaled by fadeGain, which then rises by gainStep (about 1/44100), so
            // full gain comes after about 44100 values, in the third slot. Once fadeGain passes 1,
            // the rest of that slot stays unscaled.
            for (int i = slot.base, j = 0; j < 16384; j++, i++)
            {
                targetBuffer[i] *= fadeGain;
                fadeGain += gainStep;
                if (fadeGain > 1)
                {
                    break;
                }
            }
        }
    }
}
