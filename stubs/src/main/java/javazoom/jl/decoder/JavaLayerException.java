// Stand-in for outside code that can't be had here: the base exception of the MP3 decoder API the
// program calls (javazoom.jl.decoder as its callers use it). Written from the callers.
package javazoom.jl.decoder;

public class JavaLayerException extends Exception {

	public JavaLayerException(String message, Throwable cause) {
		super(message, cause);
	}
}
