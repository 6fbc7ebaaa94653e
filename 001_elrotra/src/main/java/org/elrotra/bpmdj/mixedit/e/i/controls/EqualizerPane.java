package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.EqSettings;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Contains the equalizer that applies to a specific track
 */
public class EqualizerPane extends ContentView {
    Clip track;
    EqSettings eqSettings;
    BandGainView bandView;


    /**
     * Called when the user is changing the gain of a specific band.
     * @param band the index of the band that changes; 32 is the replay gain
     * @param gain the new gain (in dB)
     */
    public void setBandGain(int band, float gain) {
        // Index 32 is the 33rd slot that BandGainView draws as the "V" column, so it routes to the
        // replay gain instead of the 32-entry band array.
        if(band == 32)
            setReplayGain(gain);
        else
            applyBandGain(band, gain);
    }

    private void applyBandGain(int band, float gain) {
        // The label shows the band one-based, so band 0 appears as band 1, matching the column
        // labels in BandGainView.
        TrackAction action = TrackAction.create(track,String.format(S.action_modify_band_gain, band + 1));
        // The change is made between create and endRecording so the undoable action captures it; moving
        // it outside would leave it unrecorded.
        eqSettings.setGain(band, gain);
        action.endRecording();
    }

    private void setReplayGain(float gain) {
        TrackAction action = TrackAction.create(track, S.action_modify_replay);
        eqSettings.setReplayGain(gain);
        action.endRecording();
    }

    private void clearEqualizer() {
        TrackAction action = TrackAction.create(track, S.action_clear_eq);
        // Clearing changes every band at once, so the view is refreshed before finishing to show
        // the flat values.
        eqSettings.clear();
        refresh();
        action.endRecording();
    }

    public EqualizerPane(MainWindow mainWindow) {
        super(mainWindow);
        Label label = LabelFactory.createLabel(S.activity_label_song_eq);
        bandView = new BandGainView(this::setBandGain);

        HBox bottomBar = new HBox(5f);
        Button resetButton = new Button(S.eq_flat_button);
        Tooltip.install(resetButton, new Tooltip(S.tooltip_eq_flat));
        resetButton.setOnAction(e->clearEqualizer());
        Region spacer = new Region();
        bottomBar.getChildren().addAll(spacer, resetButton);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        VBox mainLayout = new VBox(5f);
        mainLayout.getChildren().addAll(label, bandView, bottomBar);
        VBox.setVgrow(bandView, Priority.ALWAYS);
        setContentNode(mainLayout);
        mainLayout.setPrefHeight(256);
    }



    /**
     * Notifies the panel of the track to handle. Always call before using this element
     * @param track the track whose equalizer is shown
     */
    public void setTrack(Clip track) {
        this.track = track;
        // The equalizer settings live on the clip's buffer; the track must not be null here.
        this.eqSettings = this.track.buffer;
        refresh();
    }

    @Override
    public void refresh() {
        // The first 32 slots are the bands; slot 32 holds the replay gain.
        for(int c = 0; c < 32; c ++) {
            bandView.setGain(c, eqSettings.bands[c]);
        }
        bandView.setGain(32, eqSettings.gain);
    }

    @Override
    protected void onPause() {
        if(track != null)
            track.pushSamples();
    }

    @Override
    protected void onDispose() {
        // Closing the panel stops all playback through the main window.
        mainWindow.stopAll();
    }
}
