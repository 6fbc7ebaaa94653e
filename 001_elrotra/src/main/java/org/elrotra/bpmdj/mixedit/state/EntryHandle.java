/*
 * Snapshot of one clip's editable state. capture copies values from a Clip, apply writes them
 * back, and equals compares two snapshots so callers can tell whether a clip changed. Band arrays
 * come from the head, body and tail renderers, breakpoints come from PointSequenceState and EQ
 * comes from EqBandState.
 */
package org.elrotra.bpmdj.mixedit.state;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.WaveRenderer;

public class EntryHandle {
    public EntryGroup source;
    private int baseValue;
    private int offset;
    private boolean flagged;
    private final EqBandState spectrum = new EqBandState();
    private int[][] primaryBands;
    private int[][] secondaryBands;
    private int[][] tertiaryBands;
    PointSequenceState points;
    int startIndex;
    int mode;

    public void capture(Clip open) {
        this.source = open.source;
        this.baseValue = open.model.getStart();
        // offset holds getSampleCount, but apply compares it with getLength and passes it to
        // setLength.
        this.offset = open.getSampleCount();
        this.flagged = open.isLooping();
        // The head renderer is read with forward false and the body and tail with true.
        this.primaryBands = bandsOf(open.headPart, false);
        this.secondaryBands = bandsOf(open.bodyPart, true);
        this.tertiaryBands = bandsOf(open.tailPart, true);
        this.points = new PointSequenceState(open);
        this.startIndex = open.model.getRandomMode();
        this.mode = open.seed;
        this.spectrum.load(open);
    }

    private int[][] bandsOf(WaveRenderer renderer, boolean forward) {
        // A missing renderer gives null, which sameData treats as equal to another null.
        if (renderer == null) {
            return null;
        }
        int[][] bandsOf = renderer.getData(forward);
        return bandsOf;
    }

    @Override
    public boolean equals(Object o) {
        // startIndex and mode are not compared, and band arrays are checked with
        // PlaylistWrapper.sameData.
        EntryHandle b = (EntryHandle) o;
        return source == b.source &&
               baseValue == b.baseValue &&
               offset == b.offset &&
               flagged == b.flagged &&
               PlaylistWrapper.sameData(primaryBands, b.primaryBands) &&
               PlaylistWrapper.sameData(tertiaryBands, b.tertiaryBands) &&
               PlaylistWrapper.sameData(secondaryBands, b.secondaryBands) &&
               points.equals(b.points) &&
               spectrum.equals(b.spectrum);
    }

    public void apply(Clip open) {
        // baseValue, read from model.getStart, is written back through setChannel.
        open.setChannel(baseValue);
        // setLength is called only when the length differs.
        if (open.getLength() != offset) {
            open.setLength(offset);
        }
        open.model.setFlagged(flagged);
        open.setBuffers(primaryBands, secondaryBands, tertiaryBands);
        open.setRandomMode(startIndex);
        open.setSeed(mode);
        points.store(open);
        spectrum.save(open);
    }
}
