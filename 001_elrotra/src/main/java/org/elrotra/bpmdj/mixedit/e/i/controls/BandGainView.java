package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.elrotra.bpmdj.mixedit.application.FontMetrics;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;

/**
 * View that shows all the equalizer settings for a track
 * and allows you to modify the gain for a specific band with the mouse
 */
class BandGainView extends Region {
    /**
     * Top and bottom span 64 dB, the same range that layoutChildren hardcodes as dbRange.
     */
    private final float topDb = 32;//topmost dbfs value for this element
    private final float bottomDb = -32;//bottommost dbfs value for this element
    private final float gridPad = 8;//graph area padding

    /**
     * 33 slots: 32 band gains at indices 0 to 31 and the replay gain at index 32.
     */
    public float[] gains = new float[33];//gains for each dsp band, followed by the replay gain
    private final Rectangle[] bandRects = new Rectangle[33];//rectangle for each band
    private BandGainListener listener;
    private final Line[] gridLines;//horizontal lines of the dB scale
    private Line leftAxis = new Line();//vertical line at the left
    private Line rightAxis = new Line();//vertical line separating the replay gain column
    private float leftMargin;//length of the area left reserved for displaying dB values
    private float topY;//y-location of the band labels
    private float plotTop;//y-location of the top of the plot area
    private float columnWidth;//width of a dsp band column
    private final Font labelFont = new Font("Arial", 10);//font for all labels in this element
    Text[] bandLabels = new Text[33];//band labels. Replay gain label has a different one.
    Text[] dbLabels;//labels displaying each value of the dB scale
    float dbOffset = 0;//y-offset that makes dB text appear vertically centered

    BandGainView(BandGainListener listener) {
        this.listener = listener;

        //init plot rects
        Color barColor = new Color(1, 1, 1, 0.5);
        ObservableList<Node> children = getChildren();

        //add grid background
        final int gridLineCount = 8;//number of grid intervals => + 1 grid lines to draw
        gridLines = new Line[gridLineCount + 1];
        for(int c = 0; c <= gridLineCount; c ++) {
            Line line = gridLines[c] = new Line();
            line.setStartX(0);
            // With 8 intervals the middle line, c == 4, is drawn thicker; it marks 0 dB.
            line.setStrokeWidth(c == gridLineCount / 2 ? 2 : 1);
            line.setFill(Color.BLACK);
            line.setManaged(false);
            children.add(line);
        }

        //add axis
        leftAxis.setManaged(false);
        leftAxis.setStrokeWidth(2);
        rightAxis.setStrokeWidth(1);
        rightAxis.setManaged(false);
        children.addAll(leftAxis, rightAxis);

        //add rectangles for the dsp bands
        for(int c = 0; c < gains.length; c ++) {
            Rectangle rect = bandRects[c] = new Rectangle();
            rect.setFill(barColor);
            rect.setManaged(false);
            children.add(rect);
        }

        FontMetrics metrics = new FontMetrics(labelFont);


        //top labels showing band number
        topY = metrics.baseline;
        dbOffset = (metrics.ascent - metrics.descent) / 2;
        plotTop = topY + 3;//prevent overlap with text
        // This is the minimum width; it grows to the widest label plus 4 px.
        columnWidth = 10;//hardcoded default value
        for(int c = 0; c < bandLabels.length; c ++) {
            String text = (c == 32) ? "V" : "" + (c + 1); //V label represents the replay gain
            float width = metrics.stringWidth(text) + 4;
            if(width > columnWidth) columnWidth = width;

            Text t = bandLabels[c] = new Text(text);
            t.setLayoutY(topY);
            t.setFont(labelFont);
            children.add(t);
        }


        leftMargin = 0;
        //create dB labels at each scale
        dbLabels = new Text[gridLineCount + 1];
        for(int c = 0; c <= gridLineCount; c ++) {
            // The labels step by 8 dB: c = 0 gives 32 dB, c = 4 gives 0 dB and c = 8 gives -32 dB.
            float db = topDb + c * (bottomDb - topDb) / gridLineCount;
            String text = NumberFormatter.format(db, "dB");
            float textWidth = metrics.stringWidth(text);
            if (textWidth > leftMargin) leftMargin = textWidth;

            Text t = dbLabels[c] = new Text(text);
            t.setFont(labelFont);
            t.setManaged(false);
            children.add(t);
        }

        // leftMargin is the widest dB label plus 3 px, so the bars start right of the scale text.
        leftMargin += 3;//add padding on the right
        setOnMousePressed(e->handleMouse(e));
        setOnMouseReleased(e->handleMouse(e));
        setOnMouseDragged(e->handleMouse(e));
    }

    @Override
    protected double computePrefWidth(double v) {
        //reserve space for the dB labels and one column per band
        return leftMargin + (gains.length) * columnWidth;
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();

        final double dbRange = 64;
        double drawWidth = width - leftMargin;
        double drawHeight = height - plotTop;
        if(drawWidth < 0) drawWidth = 0;
        if(drawHeight < 0) drawHeight = 0;



        // Columns share the available width equally, so the replay gain column is as wide as a
        // band column.
        double barWidth = drawWidth / gains.length;
        for(int c = 0; c < gains.length; c ++) {
            Rectangle rect = bandRects[c];
            // fYy is the y of 0 dB; the bar is drawn from there to the gain, upward for a boost
            // and downward for a cut.
            double fYy = -bottomDb * drawHeight / dbRange;
            // Gain maps linearly to y: 32 dB gives 0, -32 dB gives drawHeight. For example, with a
            // height of 128 a gain of 16 sits at 32.
            double fY = (gains[c] - topDb) * drawHeight / -dbRange;
            rect.setX(leftMargin + c * barWidth);
            rect.setY(plotTop + Math.min(fYy, fY));
            rect.setWidth(barWidth - 1);
            rect.setHeight(Math.abs(fYy - fY));
        }

        leftAxis.setStartX(leftMargin - 1);
        leftAxis.setEndX(leftMargin - 1);
        leftAxis.setStartY(0);
        leftAxis.setEndY(height);
        // This separates the last column, the replay gain, from the bands.
        rightAxis.setStartX(width - barWidth - .5);
        rightAxis.setEndX(width - barWidth - .5);
        rightAxis.setStartY(plotTop);
        rightAxis.setEndY(height);


        //position grid lines
        for(int c = 0; c < gridLines.length; c ++) {
            Line line = gridLines[c];
            line.setStartX(leftMargin);
            line.setEndX(drawWidth + leftMargin);
            // Rounding plus -0.5 lands 1 px strokes on pixel centres so the lines stay crisp.
            final float lineY = plotTop + Math.round(drawHeight * c / (gridLines.length - 1)) - .5f;
            line.setStartY(lineY);
            line.setEndY(lineY);

            dbLabels[c].setLayoutY(lineY + dbOffset);
        }

        //position bandgain labels
        for(int c = 0; c < bandLabels.length; c ++) {
            bandLabels[c].setLayoutX(leftMargin + c * barWidth + 2);
        }
    }

    public void setGain(int index, float gain) {
        if(index < 0) {
            // A negative index counts from the end, so -1 addresses the replay gain slot.
            gains[gains.length + index] = gain;
        } else {
            gains[index] = gain;
        }
        requestLayout();//force redraw
    }

    private boolean handleMouse(MouseEvent event) {
        if(event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            requestFocus();
        }
        final float dbRange = topDb - bottomDb;
        float drawWidth = (float) (getWidth() - leftMargin);
        float drawHeight = (float) (getHeight() - plotTop);
        float dX = (float) (event.getX() - leftMargin);
        float dY = (float) (event.getY() - plotTop);
        // The x position maps to a column, clamped into 0..32 so drags outside the plot still edit
        // the edge column.
        int index = (int) (dX * gains.length / drawWidth);
        if (index < 0) index = 0;
        if (index >= gains.length) index = gains.length - 1;

        // This is the inverse of the layout mapping: dY = 0 gives 32 dB, dY = drawHeight gives -32
        // dB. The result is clamped below.
        float gain = topDb + dY* -dbRange
                / drawHeight;

        if (gain > topDb) gain = topDb;
        if (gain < bottomDb) gain = bottomDb;
        // The listener fires only on a real change, so repeated drag events at the same value
        // create no extra undo actions.
        if(gain != gains[index]) {
            gains[index] = gain;
            requestLayout();
            listener.call(index, gains[index]);
        }
        event.consume();

        return true;
    }
}
