package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.buffer.MixStats;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimelineNode;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * A DotPad that edits the effect and volume settings of a track.
 */
class XyPadView extends DotPad {

    /**
     * The modes are 0 none, 1 shelve, 3 flanger, 4 echo and 5 delay. Index 2 is reserved for the
     * volume image.
     */
    int fxMode;//filter type to apply when holding the mouse down

    /**
     * the x-coordinate in volume mode
     */
    int padX;
    /**
     * the y-coordinate in volume mode
     */
    int padY;


    /**
     * the x-coordinate in effect mode
     */
    int fxX;
    /**
     * the y-coordinate in effect mode
     */
    int fxY;

    boolean filterActive;//when active, will make sure that the gui does not mess with the filter being used
    boolean volumeMode = false;//when set, selects the custom volume mode for the effect
    Clip song;//note: can be null
    private EffectsPanel fxPanel;//view to update with changes

    /**
     * These are indexed by fxMode, with slot 2 holding the volume background.
     */
    private final Image[] images = new Image[6];
    TimelineNode audioTrack;//timeline position
    TrackAction activeAction;//undoable action of the current edit
    int selectedIndex = -1;//currently selected image

    //polls the playback position to update the pad when another filter is playing
    private final Runnable ticker = new PlaybackTicker(this);

    public XyPadView() {

        setPrefWidth(200);
        setPrefHeight(200);

        //load images
        loadImages();
        bindAudio();
    }

    private void loadImages() {
        images[5] = IconLoader.load("xy_delay");
        images[1] = IconLoader.load("xy_shelve");
        images[3] = IconLoader.load("xy_flange");
        images[4] = IconLoader.load("xy_echo");
        images[0] = IconLoader.load("xy_none");
        images[2] = IconLoader.load("xy_volume");
        setBackgroundImage(images[0]);
    }

    private void setBackgroundImage(Image image) {
        BackgroundSize backgroundSize = new BackgroundSize(1, 1, true, true, false, false);

        BackgroundImage backgroundImage = new BackgroundImage(image,
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT,
                null,
                backgroundSize
        );

        // create Background
        setBackground(new Background(backgroundImage));
    }



    /**
     * 1048576000 is a sentinel meaning no stats; every caller checks for it before using the
     * value.
     */
    private int currentVolume() {//returns 1048576000 when there's no stats available
        // This re-locates the timeline node before reading stats, because the cached node may be
        // stale.
        audioTrack = audioTrack.locate();
        MixStats mixStats = audioTrack.statsFor(song);
        if(mixStats != null) {
            return mixStats.startIndex;
        } else
            return 1048576000;
    }

    private void startFilter(int filter) {
        filterActive = true;
        String label = String.format(S.action_song_set_filter_type, song.toString());
        activeAction = TrackAction.create(song, label);
        // If no stats are available the filter is not applied, but filterActive and the action
        // stay set until release.
        applyValues(currentVolume(), filter);
    }

    private void applyValues(int volume, int filter) {
        if(volume == 1048576000)
            return;
        fxMode = filter;

        //apply the filter to the current head
        song.renderHead(volume, fxMode);


        refreshControls();
    }

    private void stopFilter() {

        filterActive = false;
        // filterActive is cleared first so that PlaybackTicker stops treating the filter as
        // pressed, even when detached.
        if(song == null) return;//the filter button was released after being detached

        //stop the filter on the head
        song.clearHead();
        if(activeAction != null) {
            activeAction.endRecording();
            activeAction = null;
        }
    }

    public void bindAudio() {
        audioTrack = AppContext.monitorPlayer.timer.current.locate();
    }

    @Override
    public void onDragStart() {
        int volume = currentVolume();
        if(volume == 1048576000)
            return;
        // This is checked after currentVolume, which itself reads stats for the song.
        if(song == null) return;//shouldn't happen, you cannot drag when there's no clip to edit
        String label = String.format(volumeMode ? S.action_song_volume_pad : S.action_song_fx_pad, song.toString());
        activeAction = TrackAction.create(song, label);

        if(!volumeMode)//reapply filter on head
            song.renderHeadAgain(volume, fxMode);
    }

    @Override
    public void onValueChanged(int x, int y) {
        if(song == null)//just incase it happens
            return;
        int volume = currentVolume();
        if(volume == 1048576000)
            return;
        if(volumeMode) {
            padX = x;
            padY = y;

            //applies the new volume to the tail
            song.renderTail(volume, x, y);
        } else {
            fxX = x;
            fxY = y;

            //applies a new volume to the head and body
            song.renderSection(volume, x, y);
        }
    }

    @Override
    public void onDragEnd() {
        //enter regular playback and pad update mode
        Platform.runLater(ticker);

        //just to show on the render bar what clip was affected by the drag action
        if (song != null) {
            song.clearAll();
        }

        // detach may already have finished the action; nulling it prevents a second finish.
        if(activeAction != null) {//may have been set to null after detaching
            activeAction.endRecording();
            activeAction = null;
        }
    }

    private void selectImage(int filter) {
        // This skips rebuilding the Background when the image is unchanged, since it is called on
        // every ticker pulse.
        if(filter == selectedIndex) return;
        selectedIndex = filter;
        setBackgroundImage(images[selectedIndex]);
    }

    /**
     * Sets the controls to their correct state based on the song filter that's played at the moment.
     */
    final void refreshControls() {
        if (song == null) {
            return;
        }

        //set the buttons to their values
        fxPanel.noneButton.setPushed(fxMode == 0);
        fxPanel.shelveButton.setPushed(fxMode == 1);
        fxPanel.flangerButton.setPushed(fxMode == 3);
        fxPanel.echoButton.setPushed(fxMode == 4);
        fxPanel.delayButton.setPushed(fxMode == 5);
        fxPanel.volumeButton.setPushed(volumeMode);

        //enable or disable the pad for volume or effect editing
        setActive(volumeMode);

        //set the image and position of the pad to the ones for the selected filter
        if (volumeMode) {
            selectImage(2);//volume image
            setPosition(padX, padY);
        } else {
            selectImage(fxMode);
            setPosition(fxX, fxY);
        }
    }

    /**
     * Binds the pad and the buttons of the effects panel to a track
     * @param newSong the track to edit
     */
    public void attachTo(Clip newSong, EffectsPanel fxPanel) {
        // Old bindings are released first so that listeners for the previous track no longer act
        // on it.
        release();//free any binding with the old track
        this.song = newSong;
        this.fxPanel = fxPanel;
        //set press listeners
        fxPanel.noneButton.setPressListener(()->startFilter(0));
        fxPanel.noneButton.setReleaseListener(this::stopFilter);
        fxPanel.shelveButton.setPressListener(()->startFilter(1));
        fxPanel.shelveButton.setReleaseListener(this::stopFilter);
        fxPanel.flangerButton.setPressListener(()->startFilter(3));
        fxPanel.flangerButton.setReleaseListener(this::stopFilter);
        fxPanel.echoButton.setPressListener(()->startFilter(4));
        fxPanel.echoButton.setReleaseListener(this::stopFilter);
        fxPanel.delayButton.setPressListener(()->startFilter(5));
        fxPanel.delayButton.setReleaseListener(this::stopFilter);
        // The volume button only toggles the mode; it has no release listener, unlike the filter
        // buttons.
        fxPanel.volumeButton.setPressListener(()->{volumeMode = !volumeMode; refreshControls();});

        volumeMode = false;
        fxMode = 0;

        //start checking the timeline to update the pad
        Platform.runLater(ticker);
    }

    /**
     * Breaks the binding with the song, call this method
     * as soon as you start doing something else with the clip
     */
    public void detach() {
        release();//free any binding with the old track
        // An active filter is stopped while song is still set, so its head is cleared and its
        // action finished.
        if(filterActive) stopFilter();
        if(activeAction != null)
            activeAction.endRecording();
        if(song != null)
            song.createPieces();
        // Clearing song stops PlaybackTicker at its next run and makes the handlers return early.
        song = null;
    }
}
