/*
 * An observable holder for one Mixer.Info, possibly null; setMixer notifies observers only when a
 * different instance is stored.
 */
package org.elrotra.bpmdj.mixedit.audio;

import javax.sound.sampled.Mixer;

import org.elrotra.events.Observable2;

/**
 * Holds a selected mixer
 */
public class MixerSelection extends Observable2
{
    public Mixer.Info mixer;
    
    MixerSelection()
    {
    }

    public void setMixer(Mixer.Info mixer)
    {
        if (this.mixer == mixer) return;
        
        this.mixer = mixer;
        this.notifyChanged();
    }
    
    
}
