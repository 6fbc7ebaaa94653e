/*
 * List cell that shows one Ring of track nodes as a title, tempo, artist, filename and tags. Icons
 * mark whether the ring matches the search's first or second item, a title or author rating, and
 * pin state. bindItem passes the ring to setPlaylist, which loads the TrackInfo model once per new
 * ring; onUpdate then fills every label and icon from that model. A single press shows the ring. A
 * control-click or secondary press also opens a menu whose reanalyze action re-requests each
 * remote track and re-adds each local track's metadata to the index.
 */
package org.elrotra.bpmdj.mixedit.browser;

import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.LinearCell;
import org.elrotra.bpmdj.mixedit.tags.TagsBox;
import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.bpmdj.mixedit.events.Ring;
import org.elrotra.bpmdj.mixedit.events.TrackInfo;
import org.elrotra.bpmdj.mixedit.index.BlockKey;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.ValueMessage;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.index.ChangeSet;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;

public class SongRow extends LinearCell {

    private Ring playlist;
    private ListModel controller;
    ImageView beforeIcon = createIcon("desktop_song_before");
    ImageView afterIcon = createIcon("desktop_song_after");
    ImageView titleIcon = createIcon("desktop_title");
    ImageView authorIcon = createIcon("desktop_author");
    ImageView pinIcon = IconLoader.view("desktop_pin_on");
    Label titleLabel = new Label();
    Label authorLabel = new Label();
    private final Label filenameLabel = new Label();
    Label tempoLabel = new Label();
    private TagsBox infoView = new TagsBox();
    private final HBox rowBox = new HBox(5);
    private final TrackInfo songModel = new TrackInfo();

    /**
     * Loads the named icon scaled to a height of 35 px, keeping its aspect ratio.
     */
    private static ImageView createIcon(String name) {
        ImageView imageView = IconLoader.view(name);
        imageView.setFitHeight(35);
        imageView.setPreserveRatio(true);
        return imageView;
    }

    private void refreshTracks() {
        // Runs with the shared lock released, and restarts lock timing only after the database
        // flush below.
        LockHelper.releaseSharedLock();
        for (BlockKey key : playlist.nodes) {
            Track track = Track.get(key.position);
            // For a track with a target, sends a ValueMessage carrying the track's end line over
            // the target's server connection, and skips the track when it has no conduit or
            // connection. For a local track, adds the metadata track found for it to the track
            // index, if one is found.
            if (track.hasTarget()) {
                ValueMessage valueMessage = new ValueMessage();
                valueMessage.value = track.getEndLine();
                Conduit conduit = track.getTarget();
                if (conduit != null) {
                    ServerConnection connection = conduit.getServerConnection();
                    if (connection != null) {
                        connection.send(valueMessage);
                    }
                }
            } else {
                Track metaTrack = EditorContext.primary.nodeResolver.findMp3Of(track);
                if (metaTrack != null) {
                    EditorContext.primary.trackIndex.add(metaTrack);
                }
            }
        }
        // Flushes the dirty stores (-2) after all tracks are queued.
        AppContext.database.finish(-2);
        LockHelper.startTiming();
    }

    SongRow(CandidateListView candidateListView, ListModel controller) {
        super(candidateListView);
        this.controller = controller;
        pinIcon.setFitHeight(30);
        pinIcon.setPreserveRatio(true);

        final Region spacer = new Region();
        // The spacer takes all spare width, pushing the tempo label to the right end of the title
        // row.
        final HBox row = new HBox(titleLabel, spacer, tempoLabel);
        titleLabel.getStyleClass().add("song-title");
        tempoLabel.getStyleClass().add("song-tempo");
        row.setAlignment(Pos.BASELINE_LEFT);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        authorLabel.getStyleClass().add("song-author");
        filenameLabel.getStyleClass().add("song-filename");

        VBox box = new VBox();
        box.getChildren().addAll(row, authorLabel, filenameLabel, infoView);
        box.setFillWidth(true);
        HBox.setHgrow(box, Priority.ALWAYS);

        rowBox.getChildren().addAll(beforeIcon, afterIcon, titleIcon, authorIcon, pinIcon, box);
        // fillHeight false keeps the icons at their own 35 px height instead of stretching them to
        // the row's height.
        rowBox.setFillHeight(false);

        rowBox.setOnMousePressed(mouseEvent -> {
            if (mouseEvent.getClickCount() == 1) {

                // Every single press shows this ring and takes focus; the context menu is only
                // added for control or secondary presses.
                controller.owner.showSong(playlist);
                rowBox.requestFocus();

                /* Context menu on control-click or the secondary button */
                if (mouseEvent.isControlDown() || mouseEvent.getButton() == MouseButton.SECONDARY) {
                    ContextMenu menu = new ContextMenu();
                    MenuItem reanalyze = new MenuItem(S.reanalyze);
                    reanalyze.setOnAction(event -> refreshTracks());
                    menu.getItems().add(reanalyze);
                    menu.show(rowBox, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }

            }
        });

        rowBox.setOnMouseClicked(w -> {
            if (w.getClickCount() == 2) {
                // A double click chooses the group from the model, which is null when the model's
                // index is 0.
                controller.owner.chooseSong(selectedTrack());
            }
        });

        pinIcon.setOnMousePressed(mouseEvent -> {
            if (mouseEvent.getClickCount() == 1) {
                EntryGroup track = selectedTrack();
                // Toggles the group's membership in the beat graph's selection, then refreshes at
                // once so the pin icon reflects the change.
                if (controller.owner.beatGraphView.isSelectedItem(track)) {
                    controller.owner.beatGraphView.removeItem(track);
                } else {
                    controller.owner.beatGraphView.addItem(track);
                }
                onUpdate();
                mouseEvent.consume();
            }
        });

        // The pin icon is only shown while the owning list has focus, so every focus change
        // refreshes the row.
        owner.focusedProperty().addListener((observableValue, aBoolean, aBoolean2) -> onUpdate());
        attach(rowBox);
    }

    private EntryGroup selectedTrack() {
        // Index 0 means no group; any other index is resolved through the registry on every call.
        return songModel.index == 0 ? null : EntryRegistry.getGroup(songModel.index);
    }


    protected void setPlaylist(Ring newPlaylist) {
        // Rebinding the same ring does nothing, so the model is not reloaded on each layout pass.
        // A new ring reloads the model from the primary editor context.
        if (newPlaylist == playlist) {
            return;
        }
        playlist = newPlaylist;
        songModel.loadFromSelection(EditorContext.primary, newPlaylist);
    }

    @Override
    public void onUpdate() {
        TrackInfo info = songModel;

        tempoLabel.setText(info.bpmText);
        titleLabel.setText(info.title);
        String artistName = info.artist;
        // A null artist hides the label instead of showing empty text.
        if (artistName == null) {
            LabelFactory.setShown(authorLabel, false);
        } else {
            LabelFactory.setShown(authorLabel, true);
            authorLabel.setText(artistName);
        }
        filenameLabel.setText(info.description);
        // The filename is shown only on the selected row.
        LabelFactory.setShown(filenameLabel, selected);

        // The before and after icons take priority: when either is shown, both rating icons are
        // hidden and findItem is not called. Otherwise a rating of 1 shows the title icon, 2 the
        // author icon, and any other value neither.
        if (updateBeforeAfterIcons()) {
            LabelFactory.setShown(titleIcon, false);
            LabelFactory.setShown(authorIcon, false);
        } else {
            int rating = AppContext.mixController.findItem(info.index, info.title);
            if (rating == 1) {
                LabelFactory.setShown(titleIcon, true);
                LabelFactory.setShown(authorIcon, false);
            } else if (rating == 2) {
                LabelFactory.setShown(authorIcon, true);
                LabelFactory.setShown(titleIcon, false);
            } else {
                LabelFactory.setShown(titleIcon, false);
                LabelFactory.setShown(authorIcon, false);
            }
        }

        // The pin shows only when the list has focus, this row is selected, and its group is in
        // the beat graph's selection.
        LabelFactory.setShown(pinIcon, owner.isFocused() && selected && controller.owner.beatGraphView.isSelectedItem(selectedTrack()));

        // Tags are shown only on the selected row with a non-zero index, and only when the
        // change-set lookup, done under the timed lock, finds an entry.
        if (selected) {
            int id = info.index;
            if (id != 0) {
                LockTiming.acquireTimed();
                ChangeSet item = EditorContext.primary.manager.find(id);
                LockTiming.releaseTimed();
                if (item != null) {
                    infoView.setTrack(item);
                } else {
                    infoView.hide();
                }
            } else {
                infoView.hide();
            }
        } else {
            infoView.hide();
        }
    }

    private boolean updateBeforeAfterIcons() {

        final FilterState searchPattern = SongSelector.sharedState.state;
        // With no ring both icons are hidden and the method returns false, so onUpdate falls
        // through to the rating icons.
        if (playlist == null) {
            LabelFactory.setShown(beforeIcon, false);
            LabelFactory.setShown(afterIcon, false);
            return false;
        }

        // Matches the ring's first entry against the shared filter's first and second items; the
        // result is true when either icon is shown.
        final boolean isBefore = playlist.first().matchesGroup(searchPattern.firstItem);
        LabelFactory.setShown(beforeIcon, isBefore);
        final boolean isAfter = playlist.first().matchesGroup(searchPattern.secondItem);
        LabelFactory.setShown(afterIcon, isAfter);

        return isBefore | isAfter;
    }

    @Override
    protected void bindItem(Object newItem) {
        // The list view hands each cell its item, which this row treats as a Ring.
        setPlaylist((Ring) newItem);
    }
}
