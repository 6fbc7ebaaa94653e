/*
 * Base for an MP3 encoder backend. Subclasses encode interleaved 16-bit blocks into a
 * caller-supplied byte buffer, and the static helpers turn the option enums into the backend's
 * integer codes.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

public abstract class EncoderBase {
	/**
	 * Output bound of 7200 bytes plus 1.25 bytes per sample, rounded up. Example: 131072 samples
	 * give 171040 bytes.
	 */
	int estimateBufferSize(int sampleCount) {
		return (int) Math.ceil(7200.0D + 1.25D * sampleCount);
	}

	public abstract int flushBytes(byte[] output);

	public abstract int encodeBuffer(short[] samples, int offset,
			int count, byte[] output);

	public abstract void closeEncoder();

	protected static int channelModeCode(ChannelMode cm) {
		switch (cm) {
		case STEREO:
			return 0;
		case JSTEREO:
			return 1;
		case MONO:
			return 3;
		case DEFAULT:
			return 4;
		}
		return -1;
	}

	protected static int vbrModeCode(VbrMode vm) {
		switch (vm) {
		case VBR_OFF:
			return 0;
		case VBR_RH:
			return 2;
		case VBR_ABR:
			return 3;
		case VBR_MTRH:
			return 4;
		case VBR_DEFAULT:
			return 6;
		}
		return -1;
	}
}
