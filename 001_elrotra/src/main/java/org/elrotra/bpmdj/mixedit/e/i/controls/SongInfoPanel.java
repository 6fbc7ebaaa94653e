package org.elrotra.bpmdj.mixedit.e.i.controls;

import java.util.TreeSet;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.tags.TagsBox;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.events.ScheduledTask;
import org.elrotra.index.ChangeSet;
import org.elrotra.lock.LockTiming;

/**
 * Contains a grid of buttons to select a different palette seed, the location of the track and a metadata view
 */
public class SongInfoPanel extends ContentView {

    /**
     * Song selected by the user
     */
    private Clip track;
    private GridPane grid = new GridPane();

    private Label locationLabel = LabelFactory.createLabel();
    private TagsBox infoView = new TagsBox();
    private final ScheduledTask listener = new TrackChangeRefresher(this);

    void applyChoice(int seed) {
        track.setRandomMode(seed);
        // Every clip in the session is reseeded, not only this track, so all clips follow the new
        // seed mode.
        for (Clip t = AppContext.mixController.first; t != null; t = t.getNextClip())
            t.reseed();
        refresh();
    }

    public SongInfoPanel(MainWindow mainWindow) {
        super(mainWindow);

        Label songInfo = LabelFactory.createLabel(S.activity_label_song_info);
        grid.setHgap(5);
        grid.setVgap(5);

        VBox vBox = new VBox(5);
        locationLabel.setWrapText(true);
        {//location label
            VBox locationBox = new VBox();
            locationBox.getChildren().addAll(LabelFactory.createLabel(S.legende_location), locationLabel);
            vBox.getChildren().addAll(songInfo, grid, locationBox, infoView);
        }
        setContentNode(vBox);
    }

    /**
     * Notifies the panel of the track to handle. Always call before using this element.
     *
     * @param track the track to show
     */
    public void setTrack(Clip track) {
        this.track = track;
        refresh();
    }

    @Override
    public void refresh() {
        if (track == null)
            return;

        final Column[] columns = PaletteProvider.palette.colors;
        final ObservableList<Node> list = grid.getChildren();
        // The grid is rebuilt from scratch on each refresh, so repeated calls never stack buttons.
        list.clear(); //remove past elements

        //Layout in a grid of two rows
        int count = columns.length + 1;//add random mode button
        // There are two rows: for example, 7 palette columns plus the random button give 8 items,
        // which is 4 columns; 9 items give 5 columns.
        int columnCount = count/2;

        if(columnCount * 2 < count)//round up division in case of a rest
            columnCount++;

        //Create buttons for each color column
        final int selectedIndex = track.seed % columns.length;

        for (int i = 0; i <= columns.length; i++) {
            Node control;
            if(i == 0) {//add random switch button, 1st button
                Button rndButton = new Button("Random");
                rndButton.setOnAction((action -> applyChoice(0) ));
                control = rndButton;
            } else {//add regular color buttons
                control = new PreviewThumbnail(this,columns, i, i % columns.length == selectedIndex);
            }
            list.add(control);
            // Items fill row by row: the random button at (0,0), then the thumbnails in order.
            GridPane.setConstraints(control, i % columnCount, i / columnCount);
        }

        //Display info
        final int source = track.source.groupId;

        TreeSet<String> locations = EntryGroup.trackLabels(track.source);

        // The model root is added to the entry locations; because it is a TreeSet, a duplicate
        // root shows only once.
        if(track.model.getLabel() != null)
            locations.add(track.model.getLabel());

        //display location (group root)
        locationLabel.setText(NumberFormatter.join(locations, "\n", null));

        // The change index is looked up under the timed lock, which is held only around the find.
        LockTiming.acquireTimed();
        ChangeSet info = EditorContext.primary.manager.find(source);
        LockTiming.releaseTimed();

        if(info != null)
            infoView.setTrack(info);
        else
            infoView.hide();
    }

    @Override
    protected void onShow() {
        PaletteProvider.palette.addObserver(listener);
    }

    @Override
    protected void onPause() {
        if(track != null)
            track.pushSamples();
        // The observer is registered in onShow and removed on pause, so palette changes refresh
        // the panel only while it is shown.
        PaletteProvider.palette.removeObserver(listener);
    }

    @Override
    protected void onDispose() {
        mainWindow.stopAll();
    }
}
