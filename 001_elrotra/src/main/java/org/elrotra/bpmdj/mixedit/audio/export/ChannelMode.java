/*
 * Stereo layouts passed to the encoder as integer codes via EncoderBase.channelModeCode.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

public enum ChannelMode {
	STEREO, JSTEREO, MONO, DEFAULT;
}
