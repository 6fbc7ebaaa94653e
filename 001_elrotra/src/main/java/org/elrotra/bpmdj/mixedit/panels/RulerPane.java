/*
 * Draws the header ruler above the timeline. It shows a base line, tick marks with spacing that
 * depends on zoom, per-minute lines with h:mm labels, and two-row title labels centred over each
 * clip. It reads startTime, endTime, scale and the segment model from the TimelinePane, and writes
 * back headerHeight, which it derives from the font when constructed. Each layout pass takes
 * lines, texts and labels from three pools between reset() and releaseUnused(). Coordinates are
 * computed in absolute pixels (units times scale) and shifted by offsetX so that startTime lands
 * at x 0.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.elrotra.bpmdj.mixedit.application.FontMetrics;
import org.elrotra.bpmdj.mixedit.controls2.NodePool;
import org.elrotra.bpmdj.mixedit.controls2.PooledPane;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

class RulerPane extends PooledPane {
    final TimelinePane model;

    final Paint labelColor = Color.rgb(0xC0, 0xC0, 0xC0, 1.0);
    Font font = Font.getDefault();
    FontMetrics fontMetrics;
    Line baseLine = new Line();
    /**
     * Recomputed at the start of each layout pass and added to every line, text and label x.
     */
    double offsetX;

    NodePool lineFactory = new LineFactory(this);
    NodePool textFactory = new TextFactory(this);

    /**
     * LabelFactory reads font, fontMetrics, the row baselines and labelColor from this pane, so
     * those must be set before the first label is acquired. The constructor sets them before any
     * layout runs.
     */
    NodePool labelFactory = new LabelFactory(this);

    /**
     * Placeholders only; the constructor replaces all three with values from the font metrics.
     */
    double labelTop = 40;
    double secondRowTop = 40;
    double timeLabelY = 40;

    RulerPane(TimelinePane model) {
        this.model = model;
        setId("seekBar");

        fontMetrics = new FontMetrics(font);

        double lineHeight = fontMetrics.lineHeight;

        // Example: ascent 12, lineHeight 16, descent 4 gives labelTop 17, secondRowTop 33,
        // timeLabelY 49, and then headerHeight 58.
        labelTop = 5 + fontMetrics.ascent;
        secondRowTop = labelTop + lineHeight;
        timeLabelY = secondRowTop + lineHeight;

        // The height is stored on the shared TimelinePane and fixed through preferred, minimum and
        // maximum, so the parent layout cannot stretch the ruler.
        model.headerHeight = (int)(timeLabelY + fontMetrics.descent + 5);
        setPrefHeight(model.headerHeight);
        setMinHeight(model.headerHeight);
        setMaxHeight(model.headerHeight);
        setHeight(model.headerHeight);

        baseLine.setStroke(model.highlightPaint);
        baseLine.setStartX(0);
        // The half-pixel offset puts a one-pixel stroke on a pixel centre so it renders sharp.
        // drawLine adds 0.5 for the same reason.
        baseLine.setStartY(model.headerHeight - 0.5);
        baseLine.setEndY(model.headerHeight - 0.5);
        getChildren().add(baseLine);
    }

    @Override
    protected void layoutChildren() {
        if (model.model == null) {
            return;
        }

        // Example: startTime 10, scale 4 gives offsetX -40, so unit 10 is drawn at x 0.
        offsetX = -model.startTime * model.scale;

        reset();

        drawTimeMarks();
        drawMarkers();

        releaseUnused();
        if (reordering) {
            baseLine.toFront();
        }
    }

    private void drawLine(int x0, int y0, int x1, int y1, Paint paint) {
        Line line = (Line)lineFactory.acquire();
        line.setStroke(paint);
        line.setStartX(x0 + 0.5 + offsetX);
        line.setEndX(x1 + 0.5 + offsetX);
        line.setStartY(y0 + 0.5);
        line.setEndY(y1 + 0.5);
    }

    private void drawText(String string, double x, double y, Paint color) {
        Text text = (Text)textFactory.acquire();
        text.setText(string);
        text.setFill(color);
        text.setX(x + offsetX);
        text.setY(y);
    }

    private void drawTimeMarks() {
        int maxTime = 1 + (int)Math.ceil(model.endTime);

        double width = (double)getWidth();
        baseLine.setEndX(width);

        /* draw the tick marks */
        int startTime = (int)model.startTime;
        if (startTime < 0) {
            startTime = 0;
        }

        // The minor spacing doubles until ticks are at least 10 pixels apart. Example: scale 3
        // tries 1, 2 and 4, and stops at 4 (12 pixels), which makes majorStep 16. The scale > 0
        // check keeps a zero scale from looping forever.
        int minorStep = 1;
        if (model.scale > 0)
            while (minorStep * model.scale < 10) {
                minorStep = minorStep << 1;
            }
        int majorStep = minorStep << 2;

        // The start is rounded down to a multiple of majorStep, so major ticks stay anchored at
        // unit 0. Example: startTime 37, majorStep 16 gives a first tick at 32.
        int startStep = startTime / majorStep;
        int endStep = maxTime / majorStep + 1;

        // Both tick kinds end at the bottom edge. Major ticks start at three quarters of the
        // header height, minor ones at seven eighths, so major ticks are the longer ones.
        int majorTickHeight = (int)(model.headerHeight * .75);
        int minorTickHeight = (int)(model.headerHeight * .875);
        for (int i = startStep * majorStep; i < endStep * majorStep; i += minorStep) {
            int x = (int)(i * model.scale);
            if (i % majorStep == 0) {
                drawLine(x, majorTickHeight, x, model.headerHeight - 1, model.highlightPaint);
            } else {
                drawLine(x, minorTickHeight, x, model.headerHeight - 1, model.highlightPaint);
            }
        }

        int timeSigY = model.headerHeight;

        /* minute marks with time labels */
        Segment start = model.model.getItem(startTime);
        if (start != null) {
            Segment nextStart = start.next();
            if (nextStart != null) {
                start = nextStart;
            }
        }
        Segment end = start == null ? null : model.model.getItem(maxTime);
        if (end != null) {
            end = end.copy();
        }

        // Shared across all tracks, so a label near the end of one track can suppress the first
        // mark of the next.
        int lastTextEndPx = 0;
        for (Segment track = start; track != end; track = track.copy()) {
            // Frame counts are divided by 44100. The loop below steps this value by 60 and formats
            // it as h:mm after dividing by 60 twice.
            int beginMin = (int)(track.startFrame / 44100);
            int endMin = (int)((track.startFrame + track.frames) / 44100);
            // Rounds down to a multiple of 60. Example: beginMin 130 gives 120, and endMin 250
            // gives endStep2 300.
            int beginStep = beginMin / 60 * 60;
            int endStep2 = (1 + endMin / 60) * 60;

            for (int min = beginStep; min < endStep2; min += 60) {
                // Only marks strictly inside the track's own range are drawn. The example above
                // keeps 180 and 240 and skips 120.
                if (min < beginMin || min >= endMin)
                    continue;

                // Linear between track.offset and track.offset + track.beats. The check above
                // guarantees endMin > beginMin, so the divisor is never zero.
                float units = track.offset + (float)(min - beginMin) / (float)(endMin - beginMin) * track.beats;
                int x = (int)(model.scale * units);

                /* do not draw if the previous text overlaps */
                if (x < lastTextEndPx) {
                    continue;
                }

                drawLine(x, 0, x, timeSigY, model.highlightPaint);

                int minutes = min / 60;
                int hours = minutes / 60;
                int minuteOfHour = minutes % 60;
                // Example: 3720 gives 62 minutes, which is 1 hour and 2, shown as "1:02".
                String timeString = "" + hours + (minuteOfHour < 10 ? ":0" + minuteOfHour : ":" + minuteOfHour);

                // Records where this label ends so that the next mark is skipped while it would
                // start inside it.
                lastTextEndPx = (int)(x + 5 * fontMetrics.stringWidth(timeString));
                drawText(timeString, x + 5, timeLabelY, model.highlightPaint);

            }
        }
    }

    private void drawMarkers() {
        // The visible range in absolute pixels, used to cut each clip's label span.
        double startX = model.startTime * model.scale;
        double endX = model.endTime * model.scale;

        int maxTime = 1 + (int)Math.ceil(model.endTime);

        double width = (double)getWidth();
        baseLine.setEndX(width);

        int startTime = (int)model.startTime;
        if (startTime < 0) {
            startTime = 0;
        }

        // Nothing is drawn when no segment lies under the start time.
        Segment start = model.model.getItem(startTime);
        if (start == null) {
            return;
        }

        if (start.isValid()) {
            start = ((Crossfade)start).leftSide;
        }
        Segment end = model.model.getItem(maxTime);

        if (end != null) {
            end = end.copy();
        }
        if (end != null && !end.isValid()) {
            end = end.copy();
        }

        // Segments for which isValid() returns true are skipped. Every other one is cast to Clip,
        // so it must be one.
        for (Segment item = start; item != end; item = item.copy()) {
            if (item.isValid()) {
                continue;
            }

            Clip clip = (Clip)item;

            String artist = clip.getTitle();
            String title = clip.getSubtitle();

            TrackLabels label = (TrackLabels)labelFactory.acquire();
            label.setLabels(artist, title);

            // The label span extends by half of each neighbour's beats, so labels reach into the
            // neighbouring transitions.
            float beginUnits = clip.offset;
            if (clip.previous != null) {
                beginUnits -= clip.previous.beats / 2;
            }

            float endUnits = clip.offset + clip.beats;
            if (clip.next != null) {
                endUnits += clip.next.beats / 2;
            }

            float minWidth = label.requiredWidth + 5;

            double beginX = beginUnits * model.scale;
            double endX2 = endUnits * model.scale;

            // The span is cut to the visible range, and the flags record which side was cut for
            // the placement below.
            boolean startCut = beginX < startX;
            boolean endCut = endX2 > endX;

            if (startCut) beginX = startX;
            if (endCut) endX2 = endX;

            double spanWidth = endX2 - beginX;

            double layoutX = 0;
            // When the label fits, it is centred. Example: span 100 to 300 with minWidth 80 gives
            // layoutX 160.
            if (spanWidth >= minWidth) {
                layoutX = beginX + (spanWidth - minWidth) / 2;

            } else if (startCut) {
                layoutX = endX2 - minWidth;
            } else {
                layoutX = beginX;
            }
            label.setLayoutX(layoutX + offsetX);
            // The span is passed in the label's own coordinates. With the example above, that is
            // -60 to 140.
            label.setSpan(beginX - layoutX, endX2 - layoutX); ;
        }
    }

}
