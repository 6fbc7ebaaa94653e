/*
 * Binds a channel to the PageStore page named after it and subscribes the channel to that page.
 * load acquires the page, keeps the returned position and collects items up to a time. commit
 * removes the collected items and releases with that position, so load must come first. Both run
 * between LockHelper.releaseSharedLock and startTiming.
 */
package org.elrotra.bpmdj.mixedit.application;

import java.util.Collection;
import java.util.TreeSet;

import org.elrotra.cache2.PageSet;
import org.elrotra.cache2.PageStore;
import org.elrotra.lock.LockHelper;

public class MixerBinding {
    PageStore session;
    PageSet handle;
    private int savedPosition;
    public TreeSet selectedItems;
    final MixerChannel channel;
    MixerBinding(MixerChannel channel, PageStore session){
        this.channel=channel;
        this.selectedItems = new TreeSet();
        this.session=session;
        this.handle=this.session.getOrCreatePage(channel.name);
        handle.addObserver(channel);
    }

    public void load(int time){
        LockHelper.releaseSharedLock();
        this.selectedItems.clear();
        this.savedPosition = this.handle.acquire();
        this.handle.fillUpTo(time, this.selectedItems);
        LockHelper.startTiming();
    }
    
    public Collection takeSelection(){
        // Hands over the current set and starts a new one, so a later commit removes none of the
        // taken items.
        TreeSet ret = this.selectedItems;
        this.selectedItems=new TreeSet();
        return ret;
    }
    
    public void commit(){
        LockHelper.releaseSharedLock();
        this.handle.removeAll(selectedItems);
        this.selectedItems.clear();
        this.handle.release(this.savedPosition);
        LockHelper.startTiming();
    }
}
