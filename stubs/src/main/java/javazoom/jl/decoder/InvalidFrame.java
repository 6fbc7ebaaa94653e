// Stand-in for outside code that can't be had here: thrown when a frame can't be read or decoded.
// Written from the callers (decode.Mp3Stream).
package javazoom.jl.decoder;

public class InvalidFrame extends JavaLayerException {

	public InvalidFrame(Throwable cause) {
		super("invalid frame", cause);
	}
}
