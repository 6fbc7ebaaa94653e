/*
 * Observer on a MixerModel's selected mixer that forwards the chosen Mixer.Info, which may be
 * null, to the player's setOutputDevice, which stores it in the player's SourceHolder.
 */
package org.elrotra.bpmdj.mixedit.audio;

import javax.sound.sampled.Mixer;

import org.elrotra.events.ScheduledTask;

/**
 * Listens to the device selection for this player
 */
class DeviceListener extends ScheduledTask
{
    final MixerModel model;
    final JavaSoundPlayer player;

    DeviceListener(JavaSoundPlayer player, MixerModel model)
    {
        super();
        this.player = player;
        this.model = model;
    }

    @Override
    public void execute()
    {
        Mixer.Info selectedMixer = this.model.selectedMixer.mixer;
        player.setOutputDevice(selectedMixer);
    }
}
