// Stand-in for outside code that can't be had here: thrown by Bitstream.b() when the stream holds no
// further frame. Written from the callers (decode.Mp3Stream).
package javazoom.jl.decoder;

public class BitStreamEOF extends JavaLayerException {

	public BitStreamEOF() {
		super("end of stream", null);
	}
}
