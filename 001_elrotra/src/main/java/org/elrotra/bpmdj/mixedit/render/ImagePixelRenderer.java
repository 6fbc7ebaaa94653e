package org.elrotra.bpmdj.mixedit.render;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

/**
 * Renders to a writable image.
 */
public class ImagePixelRenderer extends Buffer {
    
   public Image image;

   /** 
    * The buffer the waveform is rendered on; commit() turns it into the image.
    */
   private WritableImage buffer;
   
   /**
    * The pixelwriter of the buffer.
    */
   private PixelWriter writer;
   
   /**
    * The format of the argb's in the int array used to render the waveform.
    */
   public static final PixelFormat ARGB_FORMAT = PixelFormat.getIntArgbInstance();
    
    public ImagePixelRenderer(Segment segment) {
        super(segment);
    }

    private void setImage(Image image) {
        this.image = image;
    }

    @Override
    public void clear() {
        if (image == null) return;
        image = null;
    }

    @Override
    public void allocate(int width, int height) {
        // Each logical column takes oversample pixel columns.
        this.buffer = new WritableImage(width*oversample, height);
        writer = buffer.getPixelWriter();
    }

    @Override
    public void commit() {
        // The writer is dropped, so allocate must run again before the next writeRow.
        setImage(buffer);
        buffer = null;
        writer = null;
    }

    @Override
    public void clearImage() {
        setImage(null);
    }

    @Override
    public boolean hasImage() {
        return image != null;
    }
    
    @Override
    public void writeRow(int[] source, int where, int height) {
        // Fills pixel columns 1..oversample-1 of the group before source is changed below; with
        // oversample 4 and where 2 these are 9, 10 and 11, and column 8 comes last.
        for(int i = oversample-1; i > 0 ; i--)
            // we write each row to the area required by the antialising
            writer.setPixels(where*oversample + i, 0, 1, height, ARGB_FORMAT, source, 0, 1);
        // Halves source in place, so the caller's array changes too. The mask clears the bit each
        // byte takes from its neighbour: 0xff8040c0 becomes 0xff402060.
        if (shadeEdges && oversample > 3) {
           // half every pixel
           for (int i=0; i<height; i++) source[i] = (source[i] >> 1) & ~0x808080;
        }
        // except for the first
        writer.setPixels(where*oversample, 0, 1, height, ARGB_FORMAT, source, 0, 1);
    }
    
}
