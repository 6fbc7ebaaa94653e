/*
 * Turns drags of the cue strength slider into one recorded undoable action. Drag start commits the
 * pane's text fields and begins recording. Each value change forwards value/100 to the mix
 * controller and updates the label. Drag end stops recording.
 */
package org.elrotra.bpmdj.mixedit.tempo;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playlist.action.ToggleAction;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.controls2.SliderListener;

class CueStrengthListener implements SliderListener {
    ToggleAction action;
    final MixSettingsPane owner;
    
    CueStrengthListener( MixSettingsPane owner ) {
        this.owner = owner;
    }
    
    @Override
    public void onDragStart() {
        owner.applyInputs();
        action = new ToggleAction(S.action_mix_cue_strength);
        action.beginRecording();
    }

    @Override
    public void onValueChanged(double value) {
        // The slider runs from -100 to 100, so a value of 25 is passed as 0.25.
        AppContext.mixController.setSessionTempo( value / 100 );
        owner.updateCueLabel();
    }
    
    @Override
    public void onDragEnd() {
        // Requires onDragStart to have created the action for this drag.
        action.endRecording();
    }
   
}
