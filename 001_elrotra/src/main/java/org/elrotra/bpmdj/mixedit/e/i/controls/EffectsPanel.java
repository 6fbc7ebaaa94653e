package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Contains the buttons for changing the filter type of a song and an XY pad to edit the effect and volume.
 */
public class EffectsPanel extends ContentView {
    //public so the xy pad can bind to them
    public ImageButton noneButton = new ImageButton("fx_none").setTooltip(S.tooltip_fx_none);
    public ImageButton shelveButton = new ImageButton("fx_shelve").setTooltip(S.tooltip_fx_shelve);
    public ImageButton flangerButton = new ImageButton("fx_flanger").setTooltip(S.tooltip_fx_flanger);
    public ImageButton echoButton = new ImageButton("fx_echo").setTooltip(S.tooltip_fx_echo);
    public ImageButton delayButton = new ImageButton("fx_delay").setTooltip(S.tooltip_fx_delay);
    public ImageButton volumeButton = new ImageButton("fx_volume").setTooltip(S.tooltip_fx_volume);

    private final XyPadView xyPad = new XyPadView();

    public EffectsPanel(MainWindow mainWindow) {
        super(mainWindow);

        Label songFx = LabelFactory.createLabel(S.activity_label_song_effects);

        //create the row with the 5 filter buttons
        HBox buttons = new HBox(noneButton, shelveButton, flangerButton, echoButton, delayButton);
        HBox allButtons = new HBox(buttons, volumeButton);
        allButtons.setSpacing(5);

        VBox vBox = new VBox(songFx, LabelFactory.wrap(xyPad, true, 5), allButtons);
        vBox.setSpacing(5);

        setContentNode(vBox);
    }

    @Override
    protected void onDispose() {
        mainWindow.stopAll();
    }

    /**
     * Displays the effects panel for a given song.
     * @param song the song to edit
     */
    public void setTrack(Clip song) {
        // The song is selected only when it is neither the selection itself nor one side of the
        // selected segment, which avoids resetting a current selection.
        if(!isCurrentTrack(song))
            AppContext.selection.setValue(song);
        // attachTo releases the previous track's binding before binding this one.
        xyPad.attachTo(song, this);
    }

    private boolean isCurrentTrack(Clip song) {
        Segment seg = (Segment) AppContext.selection.getValue();
        if(seg == song)
            return true;
        if(seg == null)
            return false;
        // A segment counts as current when the song is either of its two parts.
        if(seg.getLeftSegment() != song && seg.getRightSegment() != song)
            return false;
        return true;
    }

    /**
     * Releases the view and filter setting from the current track
     */
    public void release() {
        xyPad.detach();
    }
}
