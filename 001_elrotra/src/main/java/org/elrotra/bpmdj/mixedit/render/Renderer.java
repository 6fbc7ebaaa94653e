/*
 * Turns a window of packed analysis samples into one row of ARGB pixels through the lookup ramps
 * of a palette Column. setSource supplies the samples, a scale and a gain. render scales the
 * requested range, and each plane method copies it into the shared buffer with readWindow before
 * mapping every pixel to a sample. The sample's alpha byte picks the ramp row and its colour
 * channels pick the entry. setPalette must come before rendering a source, since the plane methods
 * read palette.lookup.
 */
package org.elrotra.bpmdj.mixedit.render;

import java.io.File;
import java.nio.IntBuffer;

import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.analysis3.AudioData;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;

public class Renderer {

    public static final int BUFFER_SIZE = (int) Math.ceil(AudioMath.tempoFromBeats(45f, 96000f) * 4f / 256f);
    /**
     * Holds one window of samples; a window wider than BUFFER_SIZE samples does not fit.
     */
    private final int[] buffer;
    private File file;
    public Column palette;
    public IntBuffer samples;
    private int gain;
    public float scale;

    /**
     * Image pixel columns per rendered column, and whether the edge of each column is shaded, for
     * the buffers made from now on; setScale picks them from the zoom of the timeline.
     */
    public static int oversample = 1;
    public static boolean shadeEdges;

    /**
     * The timeline shows a column scale pixels wide and height pixels high. A column of 4 pixels or
     * more is rendered 4 pixels wide with its edge shaded, so neighbouring columns stay apart once
     * stretched; a narrower one is rendered 1 pixel wide. The rows are stretched over the height,
     * so it does not change the rendering.
     */
    public static void setScale(double scale, double height) {
        oversample = scale >= 4 ? 4 : 1;
        shadeEdges = oversample > 1;
    }

    public Renderer() {
        this(new int[BUFFER_SIZE]);
    }

    public Renderer(int[] srcBuffer) {
        this.buffer = srcBuffer;
    }

    public void setPalette(int index) {
        palette = PaletteProvider.palette.colorAt(index);
    }

    public void setSource(AudioData data) {
        if (data == null) {
            this.samples = null;
            scale = 1f / 256f;
        } else {
            this.samples = data.samples;
            scale = data.getSeconds();
            // Example: beatSpan 128 gives gain 32768/384 = 85, so renderCombined saturates once
            // r+g+b reaches 386.
            this.gain = (int) (32768f / (3f * data.beatSpan));
        }
    }

    public void loadAnalysis(boolean background, boolean cache) {
        // The background flag is passed as analyse's forceUpdate argument; a null file yields no
        // data and clears the source.
        setSource(AnalysisCache.analyse(file, background, cache));
    }

    private void readWindow(int start, int end) {
        // A window ending at or before 0, starting at or past the sample limit, or with no samples
        // is zeroed completely.
        if (end > 0 && samples != null && start < samples.limit()) {
            for (int x = 0, limit = -start; x < limit; x++) { // Pad left
                buffer[x] = 0;
            }
            // Example with start -10, end 20 and 15 samples: buffer 0..9 and 25..29 are zeroed,
            // and samples 0..14 land in buffer 10..24.
            int nativeStart = Math.max(start, 0);
            final int nativeEnd = samples.limit();
            if (end > nativeEnd) {
                int rightOffset = Math.max(start, nativeEnd) - start;
                for (int x = rightOffset, limit = end - start; x < limit; x++) { // Pad right
                    buffer[x] = 0;
                }
            }
            int len = Math.min(nativeEnd, end) - nativeStart;
            // This moves the position of the IntBuffer taken from AudioData, which this renderer
            // shares with it.
            samples.position(nativeStart);
            if (start < 0) {
                samples.get(buffer, -start, len);
            } else {
                samples.get(buffer, 0, len);
            }
        } else {
            for (int limit = end - start, x = limit - 1; x >= 0; x--) {
                buffer[x] = 0;
            }
        }
    }

    private void renderCombined(int start, int end, int[] pixels) {
        readWindow(start, end);
        Column colour = this.palette;
        final int[][] ramps = colour.lookup;
        int x = 0;
        for (int x2 = 0, len = end - start; x < pixels.length; x++) {
            // Nearest-sample stretch: with 300 samples and 100 pixels, pixel 10 reads buffer 30.
            x2 = x * len / pixels.length;
            int sample = buffer[x2];
            int r = (sample >> 16) & 0xff;
            int g = (sample >> 8) & 0xff;
            int b = sample & 0xff;
            int a = (sample >> 24) & 0xff;
            // Gain scales the summed channels into ramp entries 0 to 127, and the alpha byte maps
            // to rows 0 to 63.
            int power = (r + g + b) * gain >> 8;
            if (power >= 128)
                power = 128 - 1;
            int max = power;
            int high = (a * 64) >> 8;
            pixels[x] = ramps[high][max];
        }
    }

    private void renderRed(int start, int end, int[] pixels) {
        readWindow(start, end);
        Column colour = this.palette;
        final int[][] ramps = colour.lookup;
        int x = 0;
        for (int x2 = 0, len = end - start; x < pixels.length; x++) {
            x2 = x * len / pixels.length;
            int sample = buffer[x2];
            int r = (sample >> 16) & 0xff;
            // The single channel is halved to 0..127 with no gain applied.
            int max = r * 128 / 256;
            int a = (sample >> 24) & 0xff;
            int high = (a * 64) >> 8;
            pixels[x] = ramps[high][max];
        }
    }

    private void renderGreen(int start, int end, int[] pixels) {
        readWindow(start, end);
        Column colour = this.palette;
        final int[][] ramps = colour.lookup;
        int x = 0;
        for (int x2 = 0, len = end - start; x < pixels.length; x++) {
            x2 = x * len / pixels.length;
            int sample = buffer[x2];
            int g = (sample >> 8) & 0xff;
            int max = g * 128 / 256;
            int a = (sample >> 24) & 0xff;
            int high = (a * 64) >> 8;
            pixels[x] = ramps[high][max];
        }
    }

    private void renderBlue(int start, int end, int[] pixels) {
        readWindow(start, end);
        Column colour = this.palette;
        final int[][] ramps = colour.lookup;
        int x = 0;
        for (int x2 = 0, len = end - start; x < pixels.length; x++) {
            x2 = x * len / pixels.length;
            int sample = buffer[x2];
            int b = sample & 0xff;
            int a = (sample >> 24) & 0xff;
            int max = b * 128 / 256;
            int high = (a * 64) >> 8;
            pixels[x] = ramps[high][max];
        }
    }

    public void render(int start, int stop, int[] pixels, int plane) {
        // Compound assignment truncates the scaled start and stop back to int.
        start *= scale;
        stop *= scale;
        if (samples == null) {
            int x = 0;
            for (int limit = pixels.length; x < limit; x++) {
                pixels[x] = 0xff000000;
            }
        } else {
            // Planes 1, 2 and 3 draw red, green and blue alone; any other value draws the combined
            // power.
            switch (plane) {
                case 1:
                    renderRed(start, stop, pixels);
                    break;
                case 2:
                    renderGreen(start, stop, pixels);
                    break;
                case 3:
                    renderBlue(start, stop, pixels);
                    break;
                default:
                    renderCombined(start, stop, pixels);
                    break;
            }
        }
    }

    public void clearSource() {
        // Unlike setSource(null), this leaves scale and gain at their previous values.
        this.samples = null;
    }

    public void setFile(File file) {
        this.file = file;
    }

}
