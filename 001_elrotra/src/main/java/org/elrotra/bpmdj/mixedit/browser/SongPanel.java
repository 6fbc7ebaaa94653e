/*
 * Grid cell that shows one song group as a waveform thumbnail with a playhead, overlay icons and
 * text labels, driven by a SelectionController. bindItem routes to setSong, which moves the
 * PlaybackListener observer to the new group. Each onUpdate refreshes labels and icons, then calls
 * pickLoadableSong, which scores the group's tracks and hands the best one to setTrack. setTrack
 * unloads the previous track and starts loading, either from a local file or through a retained
 * RemoteAnalysis that LoadCompleteListener completes later. loadWaveform then renders one image
 * column per fftSize block of samples, using a renderer shared by every panel.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.elrotra.bpmdj.mixedit.render.AnalysisCache;
import org.elrotra.bpmdj.mixedit.render.ImagePixelRenderer;
import org.elrotra.bpmdj.mixedit.render.Renderer;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.analysis3.AudioData;
import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.LinearCell;
import org.elrotra.bpmdj.mixedit.tags.TagsBox;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.index.ChangeSet;
import org.elrotra.lock.LockTiming;
import org.elrotra.events.ScheduledTask;

public class SongPanel extends LinearCell {

    private EntryGroup song;
    private SelectionController controller;
    private ImageView prelisteningIcon = IconLoader.view("desktop_prelistening_on");
    private ImageView pinIcon = IconLoader.view("desktop_pin_on");
    private ImageView unpinIcon = IconLoader.view("desktop_unpin_on");
    private ImageView addSongIcon = IconLoader.view("desktop_add_song_on");
    private ThumbnailView waveform = new ThumbnailView();
    private final Rectangle playhead = new Rectangle();
    private Label authorLabel = new Label();
    private final Label filenameLabel = new Label();
    private Label sidebarLabel = new Label();
    private boolean showFilename = true;
    private ColorAdjust desaturateEffect = new ColorAdjust();
    private TagsBox songInfo = new TagsBox();

    private final ScheduledTask imageListener = new ImageRefreshListener(this);

    private ScheduledTask updateListener = new PlaybackListener(this);
    /**
     * Height last applied to the waveform view. Its start value of -1 makes the first onUpdate
     * apply the static waveformHeight, and later changes to that static value reach every panel on
     * its next update.
     */
    private int cachedHeight2 = -1;

    private Track selectedTrack;
    /**
     * Timestamp of the selected track, or 0 with no track. setTrack compares it so that the same
     * Track object with a changed timestamp still reloads.
     */
    long selectedId;
    File audioFile;
    /**
     * Set once loadWaveform has opened the audio file, and cleared by unloadSong; the palette task
     * redraws only panels where it is true.
     */
    boolean imageLoaded = false;
    /**
     * Whole seconds of audio, set to -1 on unload; updateInfoText shows a duration only when this
     * is positive.
     */
    int durationSeconds;
    int channelCount;
    /**
     * Retained entry from MetadataCache for tracks with a target; it stays null for local files
     * and after unloading.
     */
    RemoteAnalysis loader;
    final ScheduledTask loadListener = new LoadCompleteListener(this);
    /**
     * Number of image columns, one per fftSize block of samples; used to map mouse x to a seek
     * column and a column to a playhead x.
     */
    private int columnCount;
    static int waveformHeight = 150;
    private static Renderer waveformRenderer = new Renderer();
    /**
     * Last column passed to setPlayhead, kept so a width change can place the playhead again.
     */
    int playheadPosition;

    SongPanel(CandidateListView candidateListView, SelectionController controller) {
        super(candidateListView);
        this.controller = controller;


        // Saturation -1 renders the cell in grey; onUpdate applies this effect only to cells that
        // are neither selected nor prelistening.
        desaturateEffect.setSaturation(-1);
        // Unmanaged, so the StackPane neither sizes nor centres the playhead; setPlayhead sets its
        // position and size by hand.
        playhead.setManaged(false);

        playhead.setWidth(1);
        playhead.setFill(Color.rgb(255, 255, 0, 0.5));

        authorLabel.getStyleClass().add("song-author");
        authorLabel.setWrapText(true);
        filenameLabel.getStyleClass().add("song-filename");
        filenameLabel.setWrapText(true);

        addSongIcon.setFitHeight(40);
        addSongIcon.setPreserveRatio(true);
        addSongIcon.setPickOnBounds(true);

        prelisteningIcon.setFitHeight(40);
        prelisteningIcon.setPreserveRatio(true);
        prelisteningIcon.setPickOnBounds(true);

        pinIcon.setFitHeight(40);
        pinIcon.setPickOnBounds(true);
        pinIcon.setPreserveRatio(true);
        unpinIcon.setFitHeight(30);
        unpinIcon.setPreserveRatio(true);
        unpinIcon.setPickOnBounds(true);


        sidebarLabel.getStyleClass().add("song-sidebar");

        waveform.setSize(waveformHeight);

        final StackPane pane = new StackPane();
        StackPane.setAlignment(prelisteningIcon, Pos.BOTTOM_LEFT);
        StackPane.setAlignment(unpinIcon, Pos.TOP_RIGHT);
        StackPane.setAlignment(pinIcon, Pos.TOP_RIGHT);
        StackPane.setAlignment(addSongIcon, Pos.BOTTOM_RIGHT);
        StackPane.setAlignment(sidebarLabel, Pos.TOP_LEFT);
        // Child order is paint order: the playhead is drawn over the waveform, and the icons and
        // sidebar label over both.
        pane.getChildren().addAll(waveform, playhead, prelisteningIcon, pinIcon, unpinIcon, addSongIcon, sidebarLabel);

        final VBox box = new VBox(2);
        box.getChildren().addAll(pane, authorLabel, filenameLabel, songInfo);
        box.getStyleClass().add("song-panel");

        // a press on the waveform seeks to the matching column
        box.setOnMousePressed(mouseEvent -> {
            if (mouseEvent.getClickCount() == 1) {
                // Any single press first makes this song the player's song, whether or not it
                // lands on the waveform.
                controller.parent.updatePlayerSong(song);
                Bounds bounds = waveform.getBoundsInParent();
                if (bounds.contains(mouseEvent.getX(), mouseEvent.getY())) {
                    double width = bounds.getWidth();
                    double x = bounds.getMinX();
                    // Maps the press linearly onto columns. With a 200 px wide waveform, 1000
                    // columns and a press 50 px from its left edge, column = 50 * 1000 / 200 =
                    // 250. Results below 0 are clamped to 0.
                    int column = (int) ((mouseEvent.getX() - x) * columnCount / width);
                    if (column < 0) column = 0;
                    controller.audio.seek(column);
                }
                mouseEvent.consume();
            }
        });
        // Clicking either the filename or the author text flips showFilename, and onUpdate then
        // shows or hides the filename and tags to match.
        filenameLabel.setOnMouseClicked(event -> {
            showFilename = !showFilename;
            onUpdate();
        });

        authorLabel.setOnMouseClicked(event -> {
            showFilename = !showFilename;
            onUpdate();
        });

        // A double click chooses the song; its first press has already set it as the player song
        // above.
        box.setOnMouseClicked(w -> {
            if (w.getClickCount() == 2) {
                controller.parent.chooseSong(song);
            }
        });

        // The pin and unpin icons add the song to, or remove it from, the controller's items. The
        // press is consumed so the box handler does not also run.
        pinIcon.setOnMousePressed(event -> {
            if (event.getClickCount() == 1) {
                controller.addItem(song);
                event.consume();
            }
        });

        unpinIcon.setOnMousePressed(event -> {
            if (event.getClickCount() == 1) {
                controller.removeItem(song);
                event.consume();
            }
        });
        addSongIcon.setOnMousePressed(event -> {
            if (event.getClickCount() == 1) {
                controller.parent.chooseSong(song);
                event.consume();
            }
        });

        prelisteningIcon.setOnMousePressed(event -> {
            if (event.getClickCount() == 1) {
                // Pressing the prelistening icon clears the player song instead of setting it.
                controller.parent.updatePlayerSong(null);
                event.consume();
            }
        });

        // The playhead's x and width derive from the waveform bounds, so a width change
        // repositions it while it is visible.
        box.widthProperty().addListener((o, pre, post) -> {
            if (playhead.isVisible()) setPlayhead(playheadPosition);
        });

        attach(box);
        // Whenever the palette notifies its observers, ImageRefreshListener re-renders this
        // panel's waveform with the new colours.
        PaletteProvider.palette.addObserver(imageListener);
    }

    protected void setSong(EntryGroup newSong) {
        // Rebinding the same group does nothing. A new group resets showFilename and moves the
        // update observer, so only the shown group's changes refresh this panel.
        if (newSong == song) {
            return;
        }
        if (song != null) {
            song.removeObserver(updateListener);
        }
        song = newSong;
        this.showFilename = true;
        if (song != null) {
            song.addObserver(updateListener);
        }
    }

    @Override
    public void onUpdate() {

        // Applied before the null check so that the new height also reaches cells with no song.
        if (cachedHeight2 != waveformHeight) {
            cachedHeight2 = waveformHeight;
            waveform.setSize(cachedHeight2);
        }
        if (song == null) {
            return;
        }

        updateSidebarText();

        boolean prelistening = controller.isAnchorItem(song);
        // Cells that are neither selected nor prelistening are desaturated; the others have the
        // effect removed.
        region.setEffect(prelistening || selected ? null : desaturateEffect);
        LabelFactory.setShown(prelisteningIcon, prelistening);
        if (prelistening) {
            setPlayhead(controller.lastPosition);
        } else {
            playhead.setVisible(false);
        }
        LabelFactory.setShown(pinIcon, controller.canAddItem(song));
        LabelFactory.setShown(unpinIcon, selected && controller.isSelectedItem(song));

        filenameLabel.setText(song.getPaths());
        LabelFactory.setShown(filenameLabel, !showFilename);
        // Group id 0 skips the change-set lookup. The tags box is hidden then, and also when the
        // lookup finds nothing. The lock is held only around the lookup, not during the UI
        // updates.
        int id = song.groupId;
        if (id != 0) {
            LockTiming.acquireTimed();
            ChangeSet info = EditorContext.primary.manager.find(id);
            LockTiming.releaseTimed();
            if (info != null) {
                songInfo.setTrack(info);
            } else {
                songInfo.hide();
            }
        } else {
            songInfo.hide();
        }
        LabelFactory.setShown(songInfo, !showFilename);

        LabelFactory.setShown(addSongIcon, selected || prelistening);
        // Track choice runs on every update; setTrack reloads only when the track or its timestamp
        // changed, so repeated updates do not reload the waveform.
        pickLoadableSong();
        updateInfoText();
    }

    private void updateSidebarText() {
        // Picks the song's role. A song that is both primary and secondary reads as between,
        // primary only as before, and secondary only as after. Otherwise it shows its 1-based
        // position among the selected items, so index 2 shows "3.", or the selected text when the
        // song is not in that list.
        if (controller.primary == song) {
            if (controller.secondary == song) {
                this.sidebarLabel.setText(S.panel_between);
            } else {
                this.sidebarLabel.setText(S.panel_before);
            }
        } else if (controller.secondary == song) {
            this.sidebarLabel.setText(S.panel_after);
        } else {
            int index = controller.indexOfSelectedItem(song);
            if (index == -1) {
                this.sidebarLabel.setText(S.panel_selected);
            } else {
                this.sidebarLabel.setText("" + (index + 1) + ".");
            }
        }
    }

    @Override
    public void release() {
        // Clearing the song detaches the update observer, and clearing the track unloads the
        // waveform and releases any loader before the base cell is released.
        this.setSong((EntryGroup) null);
        this.setTrack((Track)null);
        super.release();
    }

    private void updateInfoText() {
        if (song.hasEntries()) {
            String name = song.getTitles();
            String title = song.getArtists();

            // The duration appears only when positive, so after an unload (-1) or before any load
            // that part is null. BPM is the group's positions text with " BPM" appended, and null
            // when the group has none.
            String time = durationSeconds > 0 ? NumberFormatter.formatTime((long) durationSeconds) : null;
            String bpm = song.getPositions();
            if (bpm != null) {
                bpm += " BPM";
            }
            authorLabel.setText(NumberFormatter.join(new String[]{name, title, time, bpm}, " - ", null));
        } else {
            authorLabel.setText(S.shortlist_nodata);
        }
    }

    /**
     * Scores each track of the group: a local file that exists and is readable scores 2, a target
     * with a server connection 1, anything else 0. Because only a strictly higher score replaces
     * the best, the first track with the top score wins. If every track scores 0, null goes to
     * setTrack and the waveform is unloaded. An empty list returns before setTrack and leaves the
     * current track in place.
     */
    private void pickLoadableSong() {
        LockTiming.acquireTimed();
        ArrayList<FlaggedItem> flaggedItems = EntryGroup.itemsOf(song.groupId);
        if (flaggedItems.size() == 0) {
            // This early return must release the timed lock itself; the normal path releases it
            // after the loop, so setTrack and any loading run outside the lock.
            LockTiming.releaseTimed();
            return;
        }
        Track bestTrack = null;
        int bestScore = 0;
        for (FlaggedItem flaggedItem : flaggedItems) {
            Track track = flaggedItem.getElement();
            int score = 0;
            if (track.hasTarget()) {
                score = track.getTarget().getServerConnection() != null ? 1 : 0;
            } else {
                File file = track.getFile();
                if (file.exists() && file.canRead()) {
                    score = 2;
                }
            }
            if (score > bestScore) {
                bestTrack = track;
                bestScore = score;
            }
        }
        LockTiming.releaseTimed();
        setTrack(bestTrack);
    }

    private void setTrack(Track newTrack) {
        // A null track gives id 0, so going from null to null is a no-op, while a different track
        // or a new timestamp triggers unload and reload.
        long newId = newTrack == null ? 0L : newTrack.getTimestamp();
        if (selectedTrack != newTrack || selectedId != newId) {
            unloadSong();
            selectedTrack = newTrack;
            selectedId = newId;
            startLoading();
        }
    }

    private void unloadSong() {
        // The waveform is hidden even when no track was set; everything after this only runs if a
        // track was loaded.
        LabelFactory.setShown(waveform, false);
        if (selectedTrack == null) {
            return;
        }
        if (loader != null) {
            // The observer is removed before the release so that the completion task is no longer
            // notified for a track this panel has dropped.
            loader.removeObserver(loadListener);
            loader.release();
        }
        audioFile = null;
        imageLoaded = false;
        loader = null;
        durationSeconds = -1;
        channelCount = 0;
        selectedTrack = null;
    }

    private void startLoading() {
        if (selectedTrack == null) {
            return;
        }
        // Tracks with a target use the shared MetadataCache entry, which is retained here and
        // released in unloadSong. If its temp file already exists, the waveform loads at once;
        // otherwise LoadCompleteListener finishes the load when notified. Local tracks load
        // directly from their file.
        if (selectedTrack.hasTarget()) {
            if (loader == null) {
                loader = MetadataCache.get(selectedTrack);
                loader.retain();
                if (loader.tempFile == null) {
                    loader.addObserver(loadListener);
                } else {
                    audioFile = loader.tempFile;
                    loadWaveform();
                }
            }
        } else {
            audioFile = selectedTrack.getFile();
            loadWaveform();
        }
    }


    final void loadWaveform() {
        AudioFile af;
        try {
            af = new AudioFile(audioFile, false);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Set as soon as the file opens, even if rendering then yields no image. An IOException
        // leaves it false and the waveform hidden.
        imageLoaded = true;
        WritableImage img = renderWaveform(af);
        if (img == null) {
            return;
        }
        waveform.setImage(img);
        updateInfoText();
        LabelFactory.setShown(waveform, true);
    }

    private WritableImage renderWaveform(AudioFile af) {
        // The renderer is static and shared by all panels, so its palette and source are set for
        // this call and cleared once every column is drawn.
        AudioData source = AnalysisCache.analyse(audioFile, true, PaletteProvider.settings.analysisMode);
        int fftSize = af.getTempoValue();
        channelCount = af.getChannels();
        // The palette size is a quarter of the block size, so a block size of 1024 gives 256.
        int paletteSize = fftSize >> 2;
        int zoom = PaletteProvider.settings.plane;
        IntBuffer data = source.samples;
        if (data == null) {
            return null;
        }
        int numSamples = (int) (data.limit() / source.getSeconds());
        // Whole seconds come from numSamples / 44100, truncated, so 100000 samples give 2.
        durationSeconds = numSamples / 44100;
        // One column per fftSize samples, plus one for the remainder. For example, 100000 samples
        // with a block size of 1024 give 1 + 97 = 98 columns.
        columnCount = 1 + numSamples / fftSize;
        int rows = waveformHeight;
        WritableImage img = new WritableImage(columnCount, rows);
        PixelWriter w = img.getPixelWriter();
        waveformRenderer.setPalette(paletteSize);
        waveformRenderer.setSource(source);
        int[] line = new int[rows];
        // Each column i renders samples i*fftSize to (i+1)*fftSize into a rows-long ARGB array,
        // which is written as a 1-pixel-wide column of the image.
        for (int i = columnCount - 1; i >= 0; i--) {
            waveformRenderer.render(i * fftSize, (1 + i) * fftSize, line, zoom);
            w.setPixels(i, 0, 1, rows, ImagePixelRenderer.ARGB_FORMAT, line, 0, 1);
        }
        waveformRenderer.clearSource();
        return img;
    }

    void setPlayhead(int playheadPosition) {
        this.playheadPosition = playheadPosition;
        // A negative position hides the playhead, but its geometry is still computed from the
        // current waveform bounds.
        final boolean visible = playheadPosition >= 0;
        playhead.setVisible(visible);
        final Bounds boundsInParent = waveform.getBoundsInParent();
        double width = boundsInParent.getWidth();
        double x = boundsInParent.getMinX();
        // The width is one column's share of the view, at least 3 px, and the x value ends at the
        // position's scaled x. For example, a 300 px width, 100 columns and position 50 give pw =
        // 3 and x = minX + 150 - 3.
        double pw = width / columnCount;
        if (pw < 3) pw = 3;
        playhead.setWidth(pw);
        playhead.setHeight(boundsInParent.getHeight());
        playhead.setX(x + (width * playheadPosition / columnCount) - pw);
    }

    @Override
    protected void bindItem(Object newItem) {
        // The list view hands each cell its item, which this cell treats as an EntryGroup.
        setSong((EntryGroup) newItem);
    }
}
