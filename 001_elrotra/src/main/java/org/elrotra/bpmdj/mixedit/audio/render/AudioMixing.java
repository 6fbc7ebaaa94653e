/*
 * Moves decoded interleaved stereo frames from a clip's decoded stream buffer into the renderer's
 * output ring, taking the nearest lower source frame with no filtering. render asks the stream for
 * the source frames behind one renderer step. When the source and output frame counts match and no
 * gap is wanted, it block-copies them through copyRing. Otherwise it walks the source with a
 * fixed-point step.
 */
package org.elrotra.bpmdj.mixedit.audio.render;

import org.elrotra.bpmdj.mixedit.decode.DecodeException;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

/**
 * Copies or resamples decoded audio into the output buffer without interpolation
 */
public class AudioMixing extends Interpolator {
	
	AudioMixing(AudioRenderer ren) {
		super(ren);
	}

	/**
	 * Copy between ring buffers whose lengths are powers of two
	 */
	public static void copyRing(float[] input, int readStart, float[] output, int writeStart, int length) {
		// Without this return, readLimit would equal readStart, and the wrap branch below would
		// copy input.length - readStart values.
		if(length == 0)
			return;
		 int readMod =  input.length - 1;
	     int writeMod = output.length - 1;
         int readLimit = (readStart + length) & readMod;
         int writeLimit = (writeStart + length) & writeMod;
         // A readLimit not above readStart means the read range wraps past the end of input; for
         // example, an input of length 8 with readStart 6 and length 4 gives readLimit 2 and
         // reader 2.
         if (readLimit <= readStart) {
             int reader = input.length - readStart;
             if (writeLimit >= writeStart) {
                 System.arraycopy(input, readStart, output, writeStart, reader);
                 System.arraycopy(input, 0, output, writeStart + reader, readLimit);
             } else {
                 int writer = output.length - writeStart;
                 // When both ranges wrap, the copy is split at whichever buffer end comes first,
                 // which takes three arraycopy calls.
                 if (writer >= reader) {
                     int diff = writer - reader;
                     System.arraycopy(input, readStart, output, writeStart, reader);
                     System.arraycopy(input, 0, output, writeStart + reader, diff);
                     System.arraycopy(input, diff, output, 0, readLimit - diff);
                 } else {
                     int diff = reader - writer;
                     System.arraycopy(input, readStart, output, writeStart, writer);
                     System.arraycopy(input, readStart + writer, output, 0, diff);
                     System.arraycopy(input, 0, output, diff, writeLimit - diff);
                 }
             }
         } else if (writeLimit >= writeStart) {
             System.arraycopy(input, readStart, output, writeStart, length);
         } else {
             int writer = output.length - writeStart;
             System.arraycopy(input, readStart, output, writeStart, writer);
             System.arraycopy(input, readStart + writer, output, 0, writeLimit);

         }
     }

	@Override
	void render(Clip clip, int start, int extra) throws DecodeException {
        int leftStart = clip.mapToSource(renderer.position);
        int leftEnd = clip.mapToSource(renderer.position + 1);
	    
	    float[] pcmBuffer = cacheEntry.pcmBuffer;
        int samplePos = this.cacheEntry.readSamples(leftStart, leftEnd - leftStart);
        float[] buffer = renderer.outBuffer; 
        // The & 0xFFFE clears the low bit, so the copy starts on the first value of an interleaved
        // pair.
        if(renderer.stepSize == leftEnd - leftStart && extra == 0) {
        	copyRing(pcmBuffer, samplePos & 0xFFFE, buffer, start, 2 * renderer.stepSize);
        } else {
        	
        	// Fixed-point read step per output frame
        	int leftInc = ((leftEnd - leftStart) << 14) / renderer.stepSize;
        	int next = 0;
        

        	// Each output frame takes 2 + extra floats, and the loop stops only when the write
        	// position lands exactly on this wrapped end.
        	int leftLimit = (start + renderer.stepSize * (2 + extra)) & 0x3FFFF;
        	int leftIndex = start & 0x3FFFF;
        	for(int leftWrap = leftIndex; leftWrap != leftLimit; leftWrap = (leftWrap + extra) & 0x3FFFF) {
        		int baseLeft = (next >> 13) + samplePos;
        		baseLeft = baseLeft & 0xFFFE;
        		buffer[leftWrap++] = pcmBuffer[baseLeft];
        		buffer[leftWrap++] = pcmBuffer[baseLeft + 1];
        		next = next + leftInc;
        	}
        }
	}


	/**
	 * adaptInterpolator keeps this instance only for a clip whose revision is 1; other revisions
	 * get a replacement.
	 */
	@Override
	public int getOrder() {
		return 1;
	}

}
