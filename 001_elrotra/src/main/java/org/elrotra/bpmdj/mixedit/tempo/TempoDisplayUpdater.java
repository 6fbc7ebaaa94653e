/*
 * Writes the owning display's bpm into its label as tenths, so 1285 becomes "128.5". Zero or
 * negative values show "---".
 */
package org.elrotra.bpmdj.mixedit.tempo;

class TempoDisplayUpdater implements Runnable {
    final TempoDisplay owner;
    
    TempoDisplayUpdater( TempoDisplay owner ) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        if (owner.bpm <= 0) {
            owner.valueLabel.setText("---");
        } else {
            owner.valueLabel.setText(Float.toString(owner.bpm / 10f));
        }
    }
   
}
