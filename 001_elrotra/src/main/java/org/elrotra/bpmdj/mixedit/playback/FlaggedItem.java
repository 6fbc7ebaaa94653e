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
            this.setFlags(this.getFlags()|1);
        }else{
            this.setFlags(this.getFlags() & ~1);
        }
    }
    
    /**
     * Reports the same bit that setMarked writes.
     */
    public boolean flushUpdates()
    {
        return (this.getFlags() & 1) != 0;
    }
    public void setMarkedAt(int pageCount, boolean marked)
    {
        this.setMarked(marked);
        this.setPageCount(pageCount);
    }
    
    public void applyFile(org.elrotra.bpmdj.mixedit.analysis3.AudioFile file)
    {
        // Copies the whole flags value from the file, so the mark bit ends up as the file's.
        this.setFlags(file.getFlags());
        this.setPageCount(file.getPageCount());
    }
    
    public int getPages()
    {
        return this.getPageCount();
    }

    public boolean isTerminal(){
        return (this.getOwner()).isTerminal();
    }
}
