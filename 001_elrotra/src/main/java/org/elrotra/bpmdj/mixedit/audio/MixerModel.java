package org.elrotra.bpmdj.mixedit.audio;

import javax.sound.sampled.Mixer;

import org.elrotra.events.StringSetting;

/**
 * Holds the mixer selection state
 */
public class MixerModel
{
    /**
     * Description of the selected output mixer
     */
    public StringSetting outputState = new StringSetting();

    /**
     * Observed by each JavaSoundPlayer's DeviceListener; a change moves that player to the chosen
     * mixer.
     */
    public MixerSelection selectedMixer = new MixerSelection();
    
    /**
     * The mixer whose line was opened last
     */
    public MixerSelection defaultMixer = new MixerSelection();
    
    /**
     * Last error message
     */
    public StringSetting statusMessage = new StringSetting();

    public MixerModel()
    {
    }
    
    /**
     * Returns the selected mixer or null
     * @return 
     */
    public Mixer.Info getOutputMixer()
    {
        // Resolves the stored description string through findMixer. It returns null when no listed
        // mixer matches exactly.
        return JavaSoundPlayer.findMixer(outputState.value);
    }
}
