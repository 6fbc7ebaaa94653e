package org.elrotra.bpmdj.mixedit.audio.render;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.buffer.AudioRingBuffer;
import org.elrotra.bpmdj.mixedit.audio.buffer.BufferSlot;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.decode.DecodeException;
import org.elrotra.bpmdj.mixedit.decode.Mp3Stream;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

/**
 * Worker thread for filling up the ring buffer with rendered audio
 */
public final class AudioRenderer extends Thread {

    /**
     * Step size used when the track reports no frame length
     */
    final static int blockSize = (int) (AudioMath.tempoFromBeats(136.0F, 44100.0F) * 4.0F / 16.0F);
    /**
     * List of all the elements we should mix together
     */
    protected final MixController track;
    /**
     * Set at the start of run() to the ring buffer's own array, so the interpolators write
     * straight into the ring.
     */
    protected float[] outBuffer;
    /**
     * This ringbuffer is the interface for the client
     */
    public final AudioRingBuffer ringBuffer = new AudioRingBuffer();
    /**
     * Whether we're stereo
     */
    protected boolean stereo;
    /**
     * Where we are right now, in 1/16 units
     */
    protected int position = 0;
    /**
     * Number of frames rendered in the current step
     */
    protected int stepSize;
    /**
     * Step size in 1/16 units, or -1 when the default block size is used
     */
    protected int stepLimit = -1;

    /**
     * Segment of the list that we are currently traversing
     */
    private Segment currentSegment = null;
    /**
     * Pending seek target, -4096 when no seek is pending
     */
    public int seekTarget = -4096;
    /**
     * When set on a ready crossfade, advance() steps back at each whole position, so the same unit
     * repeats.
     */
    public boolean looping = false;
    /**
     * When set, a seek moves by whole multiples of 16 and keeps the 1/16 phase, with no
     * discontinuity flag.
     */
    public boolean smoothSeek = true;
    
    /**
     * startBar of the segment whose interpolators are bound. A different startBar forces a rebind.
     */
    private int currentId;
    /**
     * Keep going on
     */
    private boolean running = true;
    /**
     * How long we sleep when producing is blocked
     */
    public int sleepMillis = 100;

    /**
     * Renderer for the left side
     */
    private Interpolator leftInterp;

    /**
     * Renderer for the right side
     */
    private Interpolator rightInterp;
    
    /**
     * Released interpolators kept for reuse when switching between clips
     */
    private Interpolator spareA, spareB;

    public AudioRenderer(String name, MixController track, boolean stereo) {
        super(name);
        this.track = track;
        this.stereo = stereo;
        spareA = new AudioMixing(this);
        spareB = new AudioMixing(this);
    }

    /**
     * Target in 1/16 units. seekTo takes whole units, so seekTo(3) stores 48.
     */
    public final void setSeekFixed(int pos) {
        seekTarget = pos;
    }

    public final void seekTo(int pos) {
        seekTarget = 16 * pos;
    }

    /**
     * Truncates the 1/16 sub-position.
     */
    public final int getPosition() {
        return position / 16;
    }

    public Segment getCurrentSegment() {
        return currentSegment;
    }

    protected final int getChannels() {
        // Channel argument passed to the decode cache: 1 for stereo, 0 for mono.
        return stereo ? 0x1 : 0x0;
    }
    
    /**
     * Accept a sink of audio data
     * @param sink The sink that accepts the data
     */
    public void connectBuffer(AudioSink sink) {
    	sink.setNextSource(ringBuffer);
    }

    /**
     * Get next position within current stream
     */
    private void advance() {
    	// Position does not move while there is no segment.
    	if(currentSegment != null)
    		position++;
    	// Example: position 31 advances to 32, then goes back to 16, so the unit 16..31 plays
    	// again.
    	if(((position % 16) == 0) && looping && currentSegment != null && currentSegment.isValid() && ((Crossfade) currentSegment).flagReady) {
    		position -= 16; //retreat
    	}
    }
    
    /**
     * Update playback after seek, initialize new constituent playback streams and reset the stepper
     * @return Whether seek has caused a discontinuity
     */
    private boolean updateSegment() {
        boolean seekEvent = false;
        if(seekTarget != -4096) {
        	if(smoothSeek) {
        		// Integer division truncates toward zero. Example: position 37 and target 80 give
        		// 32, so position becomes 69 and keeps the remainder 5.
        		int effectiveTarget = ((seekTarget - position) / 16) * 16;
                if(effectiveTarget != 0)
                	position += effectiveTarget;
        	} else {
        		// A hard seek lands exactly on the target and is reported as a discontinuity.
        		position = seekTarget;
        		seekEvent = true;
        	}
        	// Cleared so that each seek is applied only once.
        	seekTarget = -4096;
        }

        Segment newSegment = track.getItem(position / 16);
        boolean switchedClip = newSegment != null && newSegment.startBar != currentId;
        if(seekEvent || switchedClip || newSegment != currentSegment) {
            currentSegment = newSegment;
            // Released before binding, so createInterpolator can find the just-released
            // interpolators among the spares.
            releaseCurrent();
            if(currentSegment != null) {
            	currentId = currentSegment.startBar;
                // A valid segment is a crossfade with two sides. Otherwise it is a single clip.
                if(currentSegment.isValid()) 
                	startStereo((Crossfade) currentSegment);
                else
                	startMono((Clip) currentSegment);
            }
        }
        // A frame count of 0 falls back to blockSize, and stepLimit -1 tells the consumer so
        // through BufferSlot.offset.
        stepSize = track.getFrameAt(position);
        if(stepSize == 0) {
        	stepSize = blockSize;
        	stepLimit = -1;
        } else {
        	// Example: stepSize 512 gives 8192.
        	stepLimit = stepSize * 16; 
        }
        return seekEvent;
    }

    @Override
    public final void run() {
    	AudioRingBuffer buffer = ringBuffer;
    	outBuffer = buffer.samples;
    	while(running) {

    		advance(); //Move forward 1 sample (actually 1/16th sample)
    		// Tells the reserved slot whether a discontinuity occurred: 2 for a seek, -1 for none.
    		int seekEdges = updateSegment() ? 2 : -1; //If there was a seek update, we flag this in the reserved buffer slot
            // Two floats per frame, doubled for a crossfade's two sides. Example: stepSize 512
            // reserves 1024, or 2048 for a crossfade.
            int reservedSpace = stepSize << 1; //Amount of data we render
            if(currentSegment != null && currentSegment.isValid()) //correct for stereo
                reservedSpace <<= 1;
            BufferSlot bounds = null; //Where do we render?

            // Block until free space is available
            while (running && (bounds = buffer.reserve(reservedSpace, seekEdges)) == null)
                waitForData();

            // Render output-extract
            while (running) {
                try {
                    // On a decode failure the stream is discarded, updateSegment runs again, and
                    // the same slot is rendered again.
                    renderBlock(bounds);
                    break;
                } catch (DecodeException ex) {
                	//Remove the stream from the cache and rebind it
                    invalidate(ex.decoder);
                    updateSegment(); //this is where we actually rebind;
                }
            }
        }
        // Active interpolators go back to the spares first, so releaseInterps flushes them as
        // well.
        releaseCurrent();
        releaseInterps();
    }

    /**
     * Sleep or yield while the ring buffer has no free space
     */
    private void waitForData() {
        // A sleepMillis of 0 yields instead of sleeping. Interrupts are swallowed, so the loop
        // only stops through shutdown().
        if (this.sleepMillis == 0)
        	Thread.yield();
        else {
            try {
                Thread.sleep(this.sleepMillis);
            } catch (InterruptedException ie) { }
        }
    }
    
    private void releaseInterps() {
    	  if (spareA != null)
              spareA.flush();
          if (spareB != null)
              spareB.flush();
          spareA = null;
          spareB = null;
	}

	/**
     * Shut down the renderer
     */
    public final void shutdown() {
        running = false;
    }

    /**
     * Start applying effects to the constituent streams
     */
    protected void startMono(Clip c) {
        leftInterp = createInterpolator(c);
    }
    
    /**
     * Acquire a decoded stream for the clip and bind it to one of the spare interpolators
     * @return the bound interpolator, or null when no stream is available
     */
    private Interpolator createInterpolator(Clip clip) {
    	// acquire can return null. The side then stays null and renders as silence.
    	Mp3Stream mp3Stream = AppContext.mp3Cache.obtain(clip.current, getChannels(), clip.isLooping()); //get decoded stream
        if (mp3Stream != null) {
            Interpolator interp;

            //Reuse a renderer if available
            if (spareA != null && spareA.segment == clip) {
                //Was recently released
            	interp = adaptInterpolator(spareA, clip, mp3Stream);
                // The spare slot is cleared so one interpolator is never handed out twice. Spares
                // that last served this clip are preferred.
                spareA = null;
            } else if (spareB != null && spareB.segment == clip) {
                //Was recently released
            	interp = adaptInterpolator(spareB, clip, mp3Stream);
                spareB = null;
            } else if (spareB != null) {
                //Pick any
            	interp = adaptInterpolator(spareB, clip, mp3Stream);
                spareB = null;
            } else {
            	interp = adaptInterpolator(spareA != null ? spareA : new AudioMixing(this), clip, mp3Stream);
                spareA = null;
            }

            return interp;
        }
        return null;
    }

    /**
     * Bind the interpolator, replacing it by one of the clip's interpolation order when that differs
     */
    private Interpolator adaptInterpolator(Interpolator interpolator, Clip c, Mp3Stream mp3Stream) {
		interpolator.bind(c, mp3Stream);
		// Order comes from the clip's revision: 1 is AudioMixing, 2 is sinc, 3 or 4 is high order
		// only while the resolver is enabled, and anything else is AudioMixing.
		int order = interpolator.segment.revision;
		if(interpolator.getOrder() == order)  {
			//Reuse interpolator
			return interpolator;
		}
		Interpolator rpl;
		switch(order) {
			case 1: rpl = new AudioMixing(this); break;
			case 2: rpl = new SincInterpolator(this); break;
			case 3: 
			case 4: 
				// When the resolver is disabled, revisions 3 and 4 fall through to the default.
				if (AppContext.Resolver.enabled) {
					rpl = new HighOrderInterpolator(this, this.stereo, order); break;
				} //fall through
			default:
				rpl = new AudioMixing(this);
		}
		
		rpl.bind(c, mp3Stream);
		// The replaced interpolator is flushed and dropped, not returned to the spares.
		interpolator.flush();
		return rpl;
	}

	/**
     * Return the active interpolators to the spares
     */
    protected void releaseCurrent() {
    	 // Both sides go back to the spares, with spareA filled first.
    	 recycle(leftInterp);
         leftInterp = null;
         recycle(rightInterp);
         rightInterp = null;
    }

    private void recycle(Interpolator interp) {
		if(interp == null)
			return;
		// The stream goes back to the decode cache, but the segment stays set so
		// createInterpolator can match this spare to its clip.
		interp.unbind();
		
        // When both slots are occupied, spareB is replaced.
        if (spareA == null) 
            spareA = interp;
        else 
            spareB = interp;
	}

	/**
     * Call back, stream was malformed and scrapped, we gotta rebind
     */
    protected void invalidate(Mp3Stream e) {
        // Interpolators holding this exact stream drop it and are set to null, not recycled, so
        // later blocks take the silence paths.
        AppContext.mp3Cache.evictDecoder(e); //Clean up the resource from the cache
        if(leftInterp != null && leftInterp.release(e)) 
        	leftInterp = null;
        if(rightInterp != null && rightInterp.release(e)) 
        	rightInterp = null;
    }

    /**
     * Start applying effects to the constituent streams
     */
    protected void startStereo(Crossfade cache) {
        leftInterp = createInterpolator(cache.leftSide);
        rightInterp = createInterpolator(cache.rightSide);
    }
    
    /**
     * Handle monophonic signal
     * @throws DecodeException 
     */
    private void renderMono(Clip clip, BufferSlot buffer) throws DecodeException {
    	int sample = position;
    	int leftStart = clip.mapToSource(sample);
        int leftEnd = clip.mapToSource(sample + 1);
        
        // 2 floats per frame for mono. renderBlock sets 4 for a crossfade.
        buffer.index = 2;
        buffer.begin = sample;
    	buffer.setRange(leftStart, leftEnd);

    	leftInterp.render(clip, buffer.base, 0);
    }

    /**
     * Handle silence for monophonic
     */
	private void clearMono(Clip clip, BufferSlot buffer) {
		int sample = position;
    	int leftStart = clip.mapToSource(sample);
        int leftEnd = clip.mapToSource(sample + 1);
        
        buffer.index = 2;
        buffer.begin = sample;
		// Steps by one float, zeroing every value from base to limit.
		for(int i = buffer.base; i != buffer.limit; i = (i+1) & 0x3FFFF) 
			outBuffer[i] = 0;

        buffer.setRange(leftStart, leftEnd);
	}
	
	private void renderStereoBoth(Crossfade cache, BufferSlot buffer) throws DecodeException {
    	 int sample = position;
         int leftStart = cache.leftSide.mapToSource(sample);
         int leftEnd = cache.leftSide.mapToSource(sample + 1);
         int rightStart = cache.rightSide.mapToSource(sample);
         int rightEnd = cache.rightSide.mapToSource(sample + 1);
         
         buffer.begin = sample;
         buffer.setSpan(leftStart, leftEnd, rightStart, rightEnd);
        
         // Frames interleave the left pair at offsets 0-1 and the right pair at 2-3. An extra of 2
         // skips the other side's pair.
         leftInterp.render(cache.leftSide, buffer.base, 2);
         rightInterp.render(cache.rightSide, buffer.base + 2, 2);
     
	}
	

    private void renderStereoRightOnly(Crossfade cache, BufferSlot buffer) throws DecodeException {
    	 int sample = position;
         int leftStart = cache.leftSide.mapToSource(sample);
         int leftEnd = cache.leftSide.mapToSource(sample + 1);
         int rightStart = cache.rightSide.mapToSource(sample);
         int rightEnd = cache.rightSide.mapToSource(sample + 1);
         
         buffer.begin = sample;
         buffer.setSpan(leftStart, leftEnd, rightStart, rightEnd);

 		// Steps 4 floats per frame and zeroes the left pair. The right side fills offsets 2-3.
 		for(int i = buffer.base; i != buffer.limit; i = (3 + i + 1) & 0x3FFFF) {
 			outBuffer[i] = 0;
 			outBuffer[(i + 1) & 0x3FFFF] = 0;
 		}
 		rightInterp.render(cache.rightSide, buffer.base + 2, 2);
 	}

	private void renderStereoLeftOnly(Crossfade cache, BufferSlot buffer) throws DecodeException {
    	 int sample = position;
         int leftStart = cache.leftSide.mapToSource(sample);
         int leftEnd = cache.leftSide.mapToSource(sample + 1);
         int rightStart = cache.rightSide.mapToSource(sample);
         int rightEnd = cache.rightSide.mapToSource(sample + 1);

         buffer.begin = sample;
         buffer.setSpan(leftStart, leftEnd, rightStart, rightEnd);
    
         // Zeroes the right pair at offsets 2-3. The left side fills 0-1.
         for(int i = buffer.base; i != buffer.limit; i = (3 + i + 1) & 0x3FFFF) {
        	 outBuffer[(i + 2) & 0x3FFFF] = 0;
         	outBuffer[(i + 3) & 0x3FFFF] = 0;
         }
         leftInterp.render(cache.leftSide, buffer.base, 2);
 	}
	
	

	/**
     * Render silence while not referencing any cached streams
     */
	private void clearStereo(Crossfade cache, BufferSlot buffer) {
		int sample = position;
        int leftStart = cache.leftSide.mapToSource(sample);
        int leftEnd = cache.leftSide.mapToSource(sample + 1);
        int rightStart = cache.rightSide.mapToSource(sample);
        int rightEnd = cache.rightSide.mapToSource(sample + 1);
        
        buffer.begin = sample;
        for(int i = buffer.base; i != buffer.limit; i = (i+1) & 0x3FFFF)
			outBuffer[i] = 0;
        
        buffer.setSpan(leftStart, leftEnd, rightStart, rightEnd);
	}

    /**
     * Render exactly a block
     * @param buffer We write the data target samples
     */
    protected final void renderBlock(BufferSlot buffer) throws DecodeException {
        // stepLimit is -1 when the default block size was used.
        buffer.offset = stepLimit;
        buffer.target = currentSegment;
        buffer.done = stereo;
        // Bands or gain changed while the mix plays are heard from this block on.
        if (leftInterp != null)
        	leftInterp.equalize();
        if (rightInterp != null)
        	rightInterp.equalize();

        // With no segment the whole slot becomes silence over an empty source range.
        if (currentSegment == null) {
        	buffer.index = 2;
        	buffer.begin = position;
        	buffer.setRange(0, 0);
        	for(int i = buffer.base; i != buffer.limit; i = (i+1) % outBuffer.length)
        		outBuffer[i] = 0;
         } else if(currentSegment.isValid()) {
        	 buffer.index = 4;
        	 if(leftInterp == null) {
        		 if(rightInterp == null) {
        			 clearStereo((Crossfade) currentSegment, buffer);
        		 } else {
        			 renderStereoRightOnly((Crossfade) currentSegment, buffer);
        		 }
        	 } else if(rightInterp == null) {
        		 renderStereoLeftOnly((Crossfade) currentSegment, buffer);
        	 } else {
        		 renderStereoBoth((Crossfade) currentSegment, buffer);
        	 }
         } else {
        	 if(leftInterp == null) {
        		 clearMono((Clip) currentSegment, buffer);
        	 } else {
        		 renderMono((Clip) currentSegment, buffer);
        	 }
         }
        
    }

}
