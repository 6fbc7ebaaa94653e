package org.elrotra.bpmdj.mixedit.playback;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphToken;
import org.elrotra.bpmdj.mixedit.events.AnalysisCache;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

public class FlaggedItem extends BeatgraphToken
{
    /**
     * Bit 1 of the flags holds the mark; every other bit is kept unchanged.
     */
    public void setMarked(boolean marked)
    {
        if (marked){
            this.setChannel(this.getChannel()|1);
        }else{
            this.setChannel(this.getChannel() & ~1);
        }
    }
    
    /**
     * Reports the same bit that setMarked writes.
     */
    public boolean flushUpdates()
    {
        return (this.getChannel() & 1) != 0;
    }
    public void setMarkedAt(int pageCount, boolean marked)
    {
        this.setMarked(marked);
        this.setVoice(pageCount);
    }
    
    public void applyFile(org.elrotra.bpmdj.mixedit.analysis3.AudioFile file)
    {
        // Copies the whole flags value from the file, so the mark bit ends up as the file's.
        this.setChannel(file.getFlags());
        this.setVoice(file.getTempoValue());
    }
    
    public int getPages()
    {
        return this.getVoice();
    }

    /**
     * The tempo in BPM. The page count is four times the samples per beat at 44100 Hz
     * (AudioMath.framesPerBeat), read back as AudioFile.setTempo does.
     */
    public float getBpm()
    {
        return AudioMath.tempoFromPeriod(this.getPages() / 4f, 44100f);
    }

    /**
     * Processed once the analysis result of its beat graph (the result's kind is the item's
     * position) holds the complete features the segment analyzer stores.
     */
    public boolean isProcessed()
    {
        AnalysisResult result = new AnalysisCache(AnalysisResult.manager).get(this.getPosition());
        return result != null && result.isValid();
    }

    public boolean isTerminal(){
        return (this.getElement()).hasTarget();
    }
}
