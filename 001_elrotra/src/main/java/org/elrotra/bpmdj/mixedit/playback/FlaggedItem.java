package org.elrotra.bpmdj.mixedit.playback;

import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphToken;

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
        this.setVoice(file.getPageCount());
    }
    
    public int getPages()
    {
        return this.getVoice();
    }

    public boolean isTerminal(){
        return (this.getOwner()).isTerminal();
    }
}
