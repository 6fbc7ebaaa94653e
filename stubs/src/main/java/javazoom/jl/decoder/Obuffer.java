// Stand-in for outside code that can't be had here: the receiver of decoded samples, called with 32
// samples of one channel at a time. Written from its implementers (decode.Mp3Stream,
// analysis3.BeatAnalyzer).
package javazoom.jl.decoder;

public interface Obuffer {

	void a(int channel, float[] samples);
}
