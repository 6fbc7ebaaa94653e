/*
 * Shows the song chooser for one edit of the mix: replace a clip, insert at a crossfade, append or
 * prepend. The constructor's mode and index pick the neighbouring clips, and those clips set the
 * tempo window and the range of the shared FilterState. Search text, folder, sort and tempo
 * settings are written to the database track, then copied into that state by savePlayerSettings.
 * Picking a song with chooseSong puts an observer on it. Once that song's analysis settles,
 * handleSongAnalysis runs the edit for the current mode and moves the mix focus. activate and
 * deactivate attach and detach the preview player and the listeners, and each registration is
 * undone in the other.
 */
package org.elrotra.bpmdj.mixedit.browser;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.audio.PlaybackThread;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.events.TrackInfo;
import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.bpmdj.mixedit.events.Ring;
import org.elrotra.bpmdj.mixedit.events.EventSystem;
import org.elrotra.bpmdj.mixedit.index.BlockKey;
import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.analysis2.StatusBar;
import org.elrotra.bpmdj.mixedit.controls2.BpmRangeSlider;
import org.elrotra.bpmdj.mixedit.controls2.MessagePopup;
import org.elrotra.bpmdj.mixedit.controls2.SearchBar;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.gui.tags.TagSettingsPanel;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.MixTrack;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;
import org.elrotra.bpmdj.mixedit.process.analysis.FileProcessor;
import org.elrotra.bpmdj.mixedit.queue.DirectoryScanner;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playlist.action.AppendPrependAction;
import org.elrotra.bpmdj.mixedit.playlist.action.InsertSongAction;
import org.elrotra.bpmdj.mixedit.playlist.action.ReplaceSongAction;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.strings.StringResources;

public class SongSelector extends ContentView
{
    /**
     * Static, so every selector instance reads and writes the same index and filter state.
     */
    public final static EventSystem sharedState = new EventSystem();
    
    /**
     * Edit kind chosen at construction: 2 replaces a clip, 4 inserts at a crossfade, 5 and 6 call
     * appendOrPrepend; any other value adds no neighbour range and edits nothing.
     */
    private int mode;
    /**
     * Position in the mix item list that the edit targets; applyPlaybackMode also uses it as the
     * default focus.
     */
    private int selectedIndex;
    
    final SearchBar searchBox = new SearchBar();
    final PathBar folderBox = new PathBar();
    private ComboBox sortCombo = new ComboBox();
    CheckBox browseCheck = new CheckBox(S.label_browsefs);
    CheckBox tempoLimitCheck = new CheckBox(S.label_tempolimits);
    BpmRangeSlider tempoRange = new BpmRangeSlider(false);
    Label tempoLabel = new Label();
    CheckBox tagSettingsCheck = new CheckBox(S.label_tagsettings);
    
    private ListModel songQuery;
    
    /**
     * Main candidate pane; showSong selects rings here, while candidateList below holds the
     * selected group.
     */
    CandidateListView candidatesPane = new CandidateListView();
    CandidateListView candidateList = new CandidateListScaler(this);
    
    private int leftWidth = 200;
    private int minPaneWidth = 200;
    private int maxPaneWidth = 800;
    private int rightWidth = 400;
    
    SelectionController beatGraphView;
    private final ScheduledTask modeListener = new ModeChangeListener(this);
    final PlaybackThread audioPlayer = new PlaybackThread();
    private final ScheduledTask refreshListener = new PeriodicRefreshTask(this);
    private final TrackInfo selection = new TrackInfo();
    
    /**
     * The last candidate passed to selectCandidate; a change refreshes the beat graph focus.
     */
    private BlockKey currentCandidate;
    /**
     * The candidate clicked last; clicking the same one again clears the selection instead of
     * reselecting it.
     */
    private BlockKey previousCandidate;
    /**
     * Which of the filter state's two items is being previewed; resetSelection swaps between them.
     */
    private EntryGroup currentBeatGraph = null;
    /**
     * Song waiting for its analysis to settle before the edit is applied; only it carries
     * beatGraphListener.
     */
    EntryGroup selectedSong;
    private final ScheduledTask beatGraphListener = new BeatGraphUpdateTask(this);
    
    VBox leftPane = new VBox(5);
    Label searchLabel = LabelFactory.createLabel(S.search);

    void adjustLeftWidth(double delta)
    {
        // The double delta is truncated by the int compound assignment, so 200 + 2.7 gives 202.
        // The result is clamped into [minPaneWidth, maxPaneWidth]; with the defaults, a delta of
        // -50 from 200 stays at 200.
        leftWidth += delta;
        if (leftWidth < minPaneWidth) {
            leftWidth = minPaneWidth;
        }
        if (leftWidth > maxPaneWidth) {
            leftWidth = maxPaneWidth;
        }
        // Setting min, pref and max to one value pins the pane to exactly that width.
        leftPane.setMinWidth(leftWidth);
        leftPane.setPrefWidth(leftWidth);
        leftPane.setMaxWidth(leftWidth);
    }
    
    private void adjustRightWidth(double delta)
    {
        // Same clamping as adjustLeftWidth, applied to the right candidate list.
        rightWidth += delta;
        if (rightWidth < minPaneWidth) {
            rightWidth = minPaneWidth;
        }
        if (rightWidth > maxPaneWidth) {
            rightWidth = maxPaneWidth;
        }
        candidateList.setMinWidth(rightWidth);
        candidateList.setPrefWidth(rightWidth);
        candidateList.setMaxWidth(rightWidth);
    }
    FileBrowser resultList;

    /////////////////////////////////////////////////////////////////////
    ///////////// Lifecycle /////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////
    @Override
    public void activate()
    {
        // Registers the tag-filter, index and reload listeners and installs this player as the
        // preview; deactivate removes each of them again.
        AppContext.database.tagFilter.addConstraint(modeListener);
        MixerController.preview.setValue(audioPlayer);
        audioPlayer.start();
        sharedState.index.addObserver(refreshListener);
        MixerController.reloads.addObserver(playbackListener);
        sharedState.state.setEnabled(true);
        beatGraphView.detach();
        resultList.activate();
    }
    
    /**
     * Teardown mirror of activate. The preview is cleared before updatePlaybackPosition runs, so
     * the status bar is left showing -1.
     */
    @Override
    public void deactivate()
    {
        AppContext.database.tagFilter.removeConstraint(modeListener);
        MixerController.preview.setValue(null);
        audioPlayer.requestStop();
        updatePlaybackPosition();
        sharedState.index.removeObserver(refreshListener);
        sharedState.state.setEnabled(false);
        MixerController.reloads.removeObserver(playbackListener);
        
        // Requeries the song list and reattaches the beat graph view that activate detached.
        songQuery.refresh();
        beatGraphView.attach();
        resultList.deactivate();
    }

    private void syncSharedState()
    {
        final FilterState data = sharedState.state;
        // Prefers the first item and falls back to the second, so the player starts on whichever
        // one exists.
        currentBeatGraph = (data.firstItem == null)?data.secondItem:data.firstItem;
        audioPlayer.setSong(currentBeatGraph);
    }

    /////////////////////////////////////////////////////////////////////
    ///////////// Change to selection ///////////////////////////////////
    /////////////////////////////////////////////////////////////////////
    public void showSong(Ring ring)
    {
        // candidateList is cleared here and then set to the ring's group by selectSong, so it ends
        // up holding that group.
        candidatesPane.setSelectedItem(ring);
        candidateList.setSelectedItem(null);
        selectSong(EntryRegistry.getOrCreateGroup(ring.first().group));
    }
    
    public void selectCandidate(BlockKey beat)
    {
        // A change of candidate moves the beat graph focus, even when the branch below then
        // toggles the selection off.
        if (currentCandidate != beat) {
            currentCandidate = beat;
            refreshBeatGraph();
        }
        
        // A second click on the same candidate clears the selection. previousCandidate becomes
        // null, so a third click selects it again.
        if (previousCandidate == beat) 
        {
            resetSelection();
            return;
        }
        previousCandidate = beat;
        
        EditorContext context = EditorContext.primary;
        
        selection.loadFromItem(context, beat);
        // An index of 0 means the candidate resolves to no song group, so the focus and the player
        // are left as they are.
        if (selection.index == 0) {
            return;
        }
        EntryGroup otherGroup = EntryRegistry.getOrCreateGroup(selection.index);
        beatGraphView.setFocusedItem(otherGroup);
        
        updatePlayerSong(otherGroup);
    }

    private void refreshBeatGraph() 
    {
        // A missing candidate and group 0 are both treated as having nothing to show.
        if (this.currentCandidate == null || this.currentCandidate.group == 0) 
        {
            beatGraphView.setFocusedItem(null);
            return;
        }
        
        EntryGroup candidateGroup = EntryRegistry.getOrCreateGroup(this.currentCandidate.group);
        beatGraphView.setFocusedItem(candidateGroup);
    }
    
    public void selectSong(EntryGroup group)
    {
        candidateList.setSelectedItem(group);
        updatePlayerSong(group);
    }
    
    public void jumpToEntry(Track entry)
    {
        // The resolver lookup is bracketed by the timed acquire and release so the lookup runs
        // between those two calls.
        LockTiming.acquireTimed();
        Track trackInfo = EditorContext.primary.nodeResolver.findBpmdjOf(entry);
        LockTiming.releaseTimed();
        
        if (trackInfo == null) {
            return;
        }
        
        int trackId = trackInfo.index;
        MixIndex queue = sharedState.index;
        // Holding the index's monitor keeps the ring lookup, the selection and the position lookup
        // together, apart from other code that synchronizes on the same index.
        synchronized(queue) 
        {
            Ring targetRing = songQuery.itemAt(trackId);
            if (targetRing == null) 
            {
                return;
            }
            
            showSong(targetRing);
            int selectedIndex = queue.indexOf(targetRing.cursor);
            candidatesPane.scrollToItem(selectedIndex);
            return;
        }
    }

    public void updatePlayerSong(EntryGroup group)
    {
        // The player takes the group even when it is null; currentBeatGraph only follows groups
        // that are one of the filter state's two items.
        audioPlayer.setSong(group);
        if (group == null) return;
        
        final FilterState state = sharedState.state;
        if (group == state.firstItem)
            currentBeatGraph = group;
        if (group == state.secondItem)
            currentBeatGraph = group;
    }

    void resetSelection()
    {
        // Switches the preview to the other filter item when one exists. For example, if first is
        // playing and second is set, second becomes current. If the other side is missing, the
        // current song is simply reloaded.
        candidateList.setSelectedItem(null);
        previousCandidate = null;
        final FilterState state = sharedState.state;
        if (currentBeatGraph == state.firstItem && state.secondItem != null)
        {
            currentBeatGraph = state.secondItem;
            audioPlayer.setSong(currentBeatGraph);
        }
        else if (currentBeatGraph == state.secondItem && state.firstItem != null)
        {
            currentBeatGraph = state.firstItem;
            audioPlayer.setSong(currentBeatGraph);
        }
        else
            audioPlayer.setSong(currentBeatGraph);
    }

    public void refresh() 
    {
        updateControls();
    }

    // Waits for the chosen song to become ready before it is placed in the mix
    public void chooseSong(EntryGroup song)
    {
        // Null and repeat choices are ignored, so one song never receives the observer twice.
        if (song == null) {
            return;
        }
        if (selectedSong == song) {
            return;
        }
        // The observer moves from the old song to the new one, so only one pending song triggers
        // handleSongAnalysis.
        if (selectedSong != null) {
            selectedSong.removeObserver(beatGraphListener);
        }
        selectedSong = song;
        selectedSong.addObserver(beatGraphListener);
    }

    ////////////////////////////////////////////////////////////////////
    ///////////////// Playback ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    final void handleSongAnalysis(EntryGroup song)
    {
        // Every analysis state except a missing entry falls through after its popup, so the edit
        // still goes ahead.
        EntryInfo info = song.selectBest(false);
        
        if (info == null) 
        {
            // With no entry, the song keeps its observer and is retried on its next notification.
            new MessagePopup(this, S.no_beatgraph_no_mp3);
            return;
        } 
        else if (info.isPendingAnalysis()) 
        {
            new MessagePopup(this, S.no_beatgraph_yes_mp3);
        }
        else if (info.isAnalyzedWithoutFile()) 
        {
            new MessagePopup(this, S.yes_beatgraph_no_mp3);
        }
        else if (info.isUnavailable()) 
        {
            new MessagePopup(this, S.no_beatgraph_no_mp3);
        }
        
        if (info instanceof RemoteEntryInfo)
        {
            RemoteEntryInfo remote = (RemoteEntryInfo) info;
            // Remote metadata that is not yet ready also keeps the observer, so a later
            // notification can retry.
            if (!remote.isMetadataReady()) 
            {
                return; 
            }
        }
        
        // Uses the field rather than the parameter; BeatGraphUpdateTask passes selectedSong, so
        // both are the same song.
        selectedSong.removeObserver(beatGraphListener);
        selectedSong = null;
        applyPlaybackMode(song);
    }

    private void applyPlaybackMode(EntryGroup song)
    {
        // Defaults to the target index, which is what mode 5 and 6 overwrite and what any other
        // mode keeps as the focus.
        int focusClip = selectedIndex;
        // The shared filter is disabled before the mix is edited.
        sharedState.state.setEnabled(false);
        
        switch(mode)
        {
            case 2:
                Segment clip = AppContext.mixController.getItemAt(selectedIndex);
                if (clip != null && !clip.isCrossfade()) 
                {
                    Clip src = (Clip) clip;
                    // The order is captured before the replace so the new segment can be found again
                    // afterwards.
                    int sourceSize = src.getOrder();
                    // Replacing a clip with its own source is skipped, but the focus is still
                    // looked up again by order.
                    if (src.source != song) {
                        new ReplaceSongAction(src, song).run();
                    }
                    focusClip = AppContext.mixController.getTrack(sourceSize).getOrder();
                }
                break;
            case 4:
                clip = AppContext.mixController.getItemAt(selectedIndex);
                if (clip != null && clip.isCrossfade()) 
                {
                    Crossfade cf = (Crossfade) clip;
                    // The left clip is kept before the insert because the new song's clip is then
                    // found as its next clip.
                    Clip leftSide = cf.leftSide;
                    new InsertSongAction(song, cf).run();
                    focusClip = leftSide.getNextClip().getOrder();
                }
                break;
            case 5:
                AppendPrependAction.appendOrPrepend(true, song);
                // Focus goes to the clip that is last after the call; mode 6 focuses position 0
                // instead.
                focusClip = AppContext.mixController.last.getOrder();
                break;
            case 6:
                AppendPrependAction.appendOrPrepend(false, song);
                focusClip = 0;
                break;
        }

        // Focus is set before the deck redraw and the control refresh so both see the new
        // position.
        AppContext.focus.setValue(focusClip);
        MainWindow.instance.deck.scheduleRedraw();
        refresh();
    }

    private final ScheduledTask playbackListener =  new ReloadTask(this);
    final void updatePlaybackPosition()
    {
        // Shows the index size while a preview player is installed, and -1 otherwise, for example
        // after deactivate.
        int numLoaded = MixerController.preview.getValue() != null ? sharedState.index.size() : -1;
        StatusBar statusBar = StatusBar.INSTANCE;
        statusBar.showSongsFound(numLoaded);
    }

    ////////////////////////////////////////////////////////////////////
    ///////////// Constructor ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    public SongSelector(MainWindow mainWindow, int mode, int index)
    {
        // Controls are created first, then laid out. Mode setup fills the tempo range, and only
        // then is beatGraphView created, because savePlayerSettings reads its selectedItems.
        super(mainWindow);
        initSortCombo();
        tagSettingsCheck.setOnAction((event) -> {
            showHelpPopup();
        });
        
        MixTrack track = AppContext.database.mixTrack;
        browseCheck.setTooltip(new Tooltip(S.tooltip_browse));
        // A beats value of 2 marks browse mode; the check box writes 2 when ticked and 0 when
        // cleared.
        browseCheck.setSelected(track.getBeats() == 2);
        browseCheck.setOnAction((event) -> {
            AppContext.database.mixTrack.setBeats(browseCheck.isSelected() ? 2 : 0);
            updateControls();
            savePlayerSettings();
        });
        
        HBox searchBar = new HBox(5);
        searchBar.getChildren().addAll(searchLabel, folderBox, searchBox,
                LabelFactory.createLabel(S.label_sort), sortCombo);
        searchBar.setAlignment(Pos.BASELINE_LEFT);
        HBox.setHgrow(searchBox, Priority.ALWAYS);
        HBox.setHgrow(folderBox, Priority.ALWAYS);
        
        resultList = new FileBrowser(this);
        resultList.setPathView(folderBox);
        resultList.setListener(this::openSearchResult);
        VBox.setVgrow(resultList, Priority.ALWAYS);
        
        tempoLimitCheck.setOnAction((event) -> { reloadSettings(); });
        tempoRange.setPrefHeight(20);
        tempoRange.setMinHeight(20);
        tempoRange.setListener(new ProgressListener(this));
        leftPane.getChildren().addAll(
                browseCheck,
                resultList,
                new Separator(),
                tempoLimitCheck,
                tempoRange,
                tempoLabel,
                new Separator(),
                tagSettingsCheck);

        // A zero delta only applies the clamp and fixes the initial pane width.
        adjustLeftWidth(0);
        
        // Main content column
        VBox contentLayout = new VBox(5);
        contentLayout.getChildren().addAll(searchBar, candidatesPane);
        VBox.setVgrow(candidatesPane, Priority.ALWAYS);
        VBox.setVgrow(searchBar, Priority.NEVER);
        
        adjustRightWidth(0);
        candidateList.frameLength = 3;
        // Splits the list height into four slots: a 400-pixel list gives the beat graph view a
        // slot of 100.
        candidateList.heightProperty().addListener((ChangeListener) (ObservableValue ov, Object t, Object t1) -> {
            int availableHeight = ((Number)t1).intValue();
            int itemHeight = availableHeight / 4;
            beatGraphView.setCurrentSlot(itemHeight);
        });
        candidateList.getStyleClass().add("candidates-list");
        
        //Title bar
        String titleText;
        switch(mode)
        {
            case 2:
                titleText = S.activity_label_song_selector_replace;
                break;
            case 4:
                titleText = S.activity_label_song_selector_insert;
                break;
            default:
                titleText = S.activity_label_song_selector_add;
                break;
        }
        
        // Main content row
        HBox mainRow = new HBox(5);
        mainRow.getChildren().addAll(leftPane, createLeftDivider());
        HBox.setHgrow(contentLayout, Priority.ALWAYS);
        mainRow.getChildren().addAll(contentLayout, createRightDivider());
        mainRow.getChildren().addAll(LabelFactory.wrap(candidateList, true, 5));
        
        VBox layoutRoot = new VBox(5);
        // Half the window width is the pane maximum, and a quarter of that, capped at 200, is the
        // minimum. A width of 1000 gives 500 and 125, and 2000 gives 1000 and 200. The right pane
        // is then re-clamped.
        layoutRoot.widthProperty().addListener((ChangeListener) (ObservableValue ov, Object oldWidth, Object newWidth) -> {
            int maxWidth = ((Number)newWidth).intValue();
            maxPaneWidth = maxWidth / 2;
            minPaneWidth = Math.min(maxPaneWidth / 4, 200);
            adjustRightWidth(0);
        });
        layoutRoot.getChildren().addAll(LabelFactory.createTitle(titleText), mainRow);
        VBox.setVgrow(mainRow, Priority.ALWAYS);
        setContentNode(layoutRoot);
        
        searchBox.setText(AppContext.database.mixTrack.getLabel());
        searchBox.addTextListener((ChangeListener) (ObservableValue ov, Object oldText, Object newText) -> {
            applySearchText();
        });
        
        // Must precede syncSharedState, since setMode sets the filter range that the first and
        // second items come from.
        setMode(mode, index);
        syncSharedState();

        // Created after the layout is built and before updateControls and savePlayerSettings;
        // savePlayerSettings needs it to be non-null.
        beatGraphView = new SelectionController(this);
        updateControls();

        savePlayerSettings();
    }

    private void reloadSettings()
    {
        // Re-shows or hides the tempo controls for the check box, then writes the new bound state.
        updateControls();
        savePlayerSettings();
    }
    
    final void reloadTempo()
    {
        // Presumably the tempo slider's path, through ProgressListener, to refresh the label and
        // store the new bounds.
        updateTempoLabel();
        savePlayerSettings();
    }

    final void updateTempoLabel()
    {
        tempoLabel.setText(tempoRange.getBpmText());
    }

    private void initSortCombo() 
    {
        // Nine sort labels are loaded by key suffix 0 to 8, matching the modulo 9 used here and in
        // savePlayerSettings.
        ObservableList sortOptions = sortCombo.getItems();
        for (int i = 0; i < 9; i++) 
        {
            final String text = StringResources.getText("songs_sort_" + i);
            sortOptions.add(text);
        }
        
        // The stored mode is wrapped into 0..8, so a stored 11 selects label 2.
        int selectionIndex = AppContext.database.mixTrack.getMode() % 9;
        // The value is set before the listener is added, so this initial setting does not trigger
        // a save while beatGraphView is still null.
        sortCombo.setValue(sortOptions.get(selectionIndex));
        sortCombo.valueProperty().addListener((ChangeListener) (ObservableValue ov, Object old, Object text) -> {
            int selectedIndex = sortOptions.indexOf((String)text);
            AppContext.database.mixTrack.setMode(selectedIndex);
            savePlayerSettings();
            updateControls();
        });
    }

    private void openSearchResult()
    {
        // The folder scan and the database finish are bracketed by releaseSharedLock and
        // startTiming.
        String folder = resultList.getDirectory();
        LockHelper.releaseSharedLock();
        AppContext.database.mixTrack.setTitle(folder);
        DirectoryScanner directory = new DirectoryScanner();
        FileProcessor.scheduleMissing(directory.scan(folder, false));
        // The dirty stores are flushed (-2) after the library is replaced.
        AppContext.database.finish(-2);
        LockHelper.startTiming();
        savePlayerSettings();
    }

    private Separator createLeftDivider()
    {
        // Dragging right widens the left pane: a move from x=300 to x=320 adds 20.
        Separator divider = new Separator(Orientation.VERTICAL);
        divider.setPickOnBounds(true);
        divider.getStyleClass().add("draggable-separator");
        divider.setOnMousePressed((event) -> {
            dragStartX = (int) event.getSceneX();
        });
        
        divider.setOnMouseDragged((event) -> {
            int newX = (int) event.getSceneX();
            int delta = newX - dragStartX;
            adjustLeftWidth(delta);
            dragStartX = newX;
        });
        return divider;
    }

    private Separator createRightDivider()
    {
        // The delta is reversed here, so dragging left widens the right pane: a move from 500 to
        // 480 adds 20.
        Separator divider = new Separator(Orientation.VERTICAL);
        divider.setPickOnBounds(true);
        divider.getStyleClass().add("draggable-separator");
        divider.setOnMousePressed((event) -> {
            dragLastX = (int) event.getSceneX();
        });
        
        divider.setOnMouseDragged((event) -> {
            int newX = (int) event.getSceneX();
            int delta = dragLastX - newX;
            adjustRightWidth(delta);
            dragLastX = newX;
        });
        return divider;
    }

    /**
     * Last pointer x for each divider, updated on every drag event so each delta is incremental.
     */
    private int dragStartX;
    private int dragLastX;

    private void applySearchText()
    {
        // Blank or whitespace-only text becomes null.
        String txt = searchBox.getText();
        if (txt != null) {
            txt = txt.trim();
            if (txt.length() == 0) {
                txt = null;
            }
        }
        // A stored null is compared as an empty string. A null txt never equals it, so clearing
        // the box always writes null and saves.
        String old = AppContext.database.mixTrack.getLabel();
        if (old == null) {
            old = "";
        }
        if (old.equals(txt)) {
            return;
        }
        
        AppContext.database.mixTrack.setLabel(txt);
        updateControls();
        savePlayerSettings();
    }

    final void updateControls()
    {
        // Browse mode shows the folder path and file browser in place of the search box, and the
        // search label changes to match.
        final MixTrack track = AppContext.database.mixTrack;
        boolean browseMode = track.getBeats() == 2;
        searchLabel.setText( browseMode ? S.label_folder : S.search);
        LabelFactory.setShown(folderBox, browseMode);
        resultList.setShown(browseMode);
        LabelFactory.setShown(searchBox, !browseMode);
        
        boolean tempoLimits = tempoLimitCheck.isSelected();
        LabelFactory.setShown(tempoRange, tempoLimits);
        LabelFactory.setShown(tempoLabel, tempoLimits);
        
        // The tag check box is set from whether filters exist, not from the user's click.
        tagSettingsCheck.setSelected(sharedState.state.hasFilters());
    }

    private void setMode(int mode, int index)
    {
        // A new list model is built over the shared index on every call.
        songQuery = new ListModel(this, sharedState.index);
        this.mode = mode;
        this.selectedIndex = index;
        Clip leftCreator, rightCreator;
        switch(mode)
        {
            case 4:
                // Mode 4 expects a crossfade at the index; its two sides bound the candidate
                // songs.
                Crossfade crossfade = (Crossfade) AppContext.mixController.getItemAt(index);
                setSourcePair(crossfade.leftSide, crossfade.rightSide);
                break;
            case 2: 
                Clip clip = (Clip) AppContext.mixController.getItemAt(index);
                // For a replace, the neighbours are the clip before the previous crossfade and the
                // clip after the next one; either may be null at the mix ends.
                leftCreator = (clip.previous == null) ? null : clip.previous.leftSide;
                rightCreator = (clip.next == null) ? null : clip.next.rightSide;
                setSourcePair(leftCreator, rightCreator);
                break;
            case 5: 
                Clip lastClip = AppContext.mixController.last;
                setSourcePair(lastClip, null);
                break;
            case 6:
                Clip firstClip = (Clip) AppContext.mixController.getItemAt(0);
                setSourcePair(null, firstClip);
                break;
            default:
                break;
        }
    }

    private void setSourcePair(Clip reference, Clip anchor)
    {
        // Tempo limits start ticked unless browsing, and are cleared again when neither neighbour
        // exists.
        final FilterState state = sharedState.state;
        state.setRange(reference, anchor);
        tempoLimitCheck.setSelected(!browseCheck.isSelected());
        
        if (reference != null && anchor != null){
            updateTempoRangePair(reference, anchor);
        } else if (reference != null) {
            updateTempoRangeSingle(reference);
        } else if (anchor != null) {
            updateTempoRangeSingle(anchor);
        } else {
            tempoLimitCheck.setSelected(false);
        }
    }

    private void updateTempoRangePair(Clip reference, Clip anchor)
    {
        // The window is widened to at least a 6% spread. For 120 and 125 bpm, the low is min(120,
        // 125/1.06 = 117.92) and the high is max(125, 120*1.06 = 127.2), giving 117.92 to 127.2.
        double referenceTempo = clipTempo(reference);
        double anchorTempo = clipTempo(anchor);
        double minTempo = Math.min(referenceTempo, anchorTempo);
        double maxTempo = Math.max(referenceTempo, anchorTempo);
        double lowTempo = Math.min(minTempo, maxTempo / 1.06);
        double highTempo = Math.max(maxTempo, minTempo * 1.06);
        minTempo = Math.min(minTempo, lowTempo);
        maxTempo = Math.max(maxTempo, highTempo);
        tempoRange.setRange(minTempo, maxTempo);
        updateTempoLabel();
    }

    private double clipTempo(Clip clip)
    {
        // The start is the song's measure length in frames, four beats at 44100 Hz.
        return AudioMath.tempoFromPeriod(clip.getStart(true) / 4f, 44100.f);
    }

    private void updateTempoRangeSingle(Clip clip)
    {
        // A single neighbour allows 6% either way: 120 bpm gives about 113.21 to 127.2.
        double tempo = clipTempo(clip);
        tempoRange.setRange(tempo / 1.06, tempo * 1.06);
        updateTempoLabel();
    }

    private void savePlayerSettings()
    {
        // The folder title is only passed on in browse mode. An empty search string is passed as
        // null.
        final FilterState state = sharedState.state;
        final MixTrack track = AppContext.database.mixTrack;
        state.setLabel(track.getBeats() == 2 ? track.getTitle() : null);
        String searchText = track.getLabel();
        if (searchText != null && searchText.isEmpty()) 
        {
            searchText = null;
        }
        state.setText(searchText);
        // The sort index is wrapped into 0..8 and sent together with the beat graph view's current
        // selection.
        state.setMode(track.getMode() % 9, beatGraphView.selectedItems);
        // Without tempo limits the bounds are reset rather than left at old values.
        if ( tempoLimitCheck.isSelected()) 
        {
            state.setBounds(tempoRange.getLowBpm(), tempoRange.getHighBpm());
        }
        else
        {
            state.reset();
        }
    }

    void queueSong(EntryGroup group, boolean isPlaying)
    {
        // Only has an effect when the sort mode is 8. Playing state selects the group in the
        // shared filter; otherwise it deselects it.
        final MixTrack track = AppContext.database.mixTrack;
        if (track.getMode() != 8) return;
        FilterState filterState = sharedState.state;
        if (isPlaying) 
        {
            filterState.select(group);
        } 
        else 
        {
            filterState.deselect(group);
        }
    }

    private void showHelpPopup()
    {
        // The popup closes when focus is lost or on Escape. Its panel is refreshed after showing.
        Popup helpPopup = new Popup();
        helpPopup.setAutoHide(true);
        helpPopup.setHideOnEscape(true);
        TagSettingsPanel popupContent = new TagSettingsPanel();
        helpPopup.getContent().add(popupContent);
        helpPopup.show(this.getScene().getWindow());
        popupContent.refresh();
        // Resets the check box that opened the popup to match whether filters exist.
        updateControls();
    }
}
