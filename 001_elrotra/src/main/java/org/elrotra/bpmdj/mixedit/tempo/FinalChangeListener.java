/*
 * Turns drags of the final change slider into one recorded undoable action. Drag start commits the
 * pane's text fields and begins recording. Each value change forwards value/100 as the tempo
 * offset and updates the label. Drag end stops recording.
 */
package org.elrotra.bpmdj.mixedit.tempo;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playlist.action.ToggleAction;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.controls2.SliderListener;

class FinalChangeListener implements SliderListener {
    ToggleAction action;
    final MixSettingsPane owner;
        
    FinalChangeListener( MixSettingsPane owner ) {
        this.owner = owner;
    }
    
    @Override
    public void onDragStart() {
        owner.applyInputs();
        action = new ToggleAction(S.action_mix_final_change);
        action.beginRecording();
    }

    @Override
    public void onValueChanged(double value) {
        // The slider runs from 75 to 133, so a value of 110 becomes an offset of 1.10.
        AppContext.mixController.setTempoOffsetValue( value / 100 );
        owner.updateFinalLabel();
    }
    
    @Override
    public void onDragEnd() {
        action.endRecording();
    }
}
