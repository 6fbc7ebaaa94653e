/*
 * VBR choices, mapped to the encoder's integer codes by EncoderBase.vbrModeCode.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

public enum VbrMode {
	VBR_OFF, VBR_RH, VBR_MTRH, VBR_ABR, VBR_DEFAULT;
}
