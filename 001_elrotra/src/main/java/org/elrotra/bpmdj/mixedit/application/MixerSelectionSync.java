/*
 * Saves both mixers' output states to the database, then picks each one's output device. A
 * secondary matching the primary is dropped, and a missing primary falls back to the first
 * available mixer. Either selection is cleared when it equals the other mixer's default device.
 */
package org.elrotra.bpmdj.mixedit.application;

import javax.sound.sampled.Mixer;

import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.events.ScheduledTask;

final class MixerSelectionSync extends ScheduledTask {
    @Override
    public void execute() {
        AppContext.database.setSecondaryOutput(MixerController.secondary.outputState.value);
       AppContext.database.setPrimaryOutput(MixerController.primary.outputState.value);
        Mixer.Info secondarySelection = MixerController.secondary.getOutputMixer();
        Mixer.Info primarySelection = MixerController.primary.getOutputMixer();
        // Compares Mixer.Info by identity, and does so before the fallback below, so with no
        // primary selected the secondary survives this check.
        if (secondarySelection == primarySelection) secondarySelection = null;
        if (primarySelection == null) primarySelection = JavaSoundPlayer.firstAvailableMixer();
        Mixer.Info secondaryDefault = MixerController.secondary.defaultMixer.mixer;
        Mixer.Info primaryDefault = MixerController.primary.defaultMixer.mixer;
        // A secondary equal to its own default is kept as is, even if that is also the primary's
        // default.
        if (secondarySelection != secondaryDefault) {
            if (secondarySelection == primaryDefault)
                MixerController.secondary.selectedMixer.setMixer(null);
            else MixerController.secondary.selectedMixer.setMixer(secondarySelection);
        } else MixerController.secondary.selectedMixer.setMixer(secondarySelection);
        // A primary equal to its own default is selected as that default.
        if (primarySelection != primaryDefault) {
            if (primarySelection == secondaryDefault)
                MixerController.primary.selectedMixer.setMixer(null);
            else MixerController.primary.selectedMixer.setMixer(primarySelection);
        } else MixerController.primary.selectedMixer.setMixer(primarySelection);
    }
}
