/*
 * Abstract scheduled task identified by its name, which also keys its page in any PageStore; each
 * channel has its own EditorContext. createSelection attaches the channel to that page through a
 * MixerBinding, and register undoes the attachment by unsubscribing and deleting the page.
 */
package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.cache2.PageStore;
import org.elrotra.events.ScheduledTask;

public abstract class MixerChannel extends ScheduledTask{
    protected final String name;
    protected EditorContext secondary;
    
    protected MixerChannel(String name){
        // Every channel runs on the shared Services.scheduler; its own name is kept in the name field.
        super(Services.scheduler);
        this.name=name;
        this.secondary=new EditorContext();
    }

    public String toString(){
        return 
            name;
    }
    
    protected MixerBinding createSelection (PageStore store){
        return new MixerBinding(this, store);
    }
    
    protected void register(PageStore store){
        store.getOrCreatePage(this.name).removeObserver(this);
        store.removePage(this.name);
    }
}
