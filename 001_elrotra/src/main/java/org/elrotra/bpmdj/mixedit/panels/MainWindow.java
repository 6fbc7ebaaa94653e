/*
 * Builds the main JavaFX window of the mix editor: a header with the menu bar and song info bar, a
 * center split holding the timeline deck, the transport bar and an activity slot, and a status bar
 * footer. The window listens to the mix controller and to the audio sinks, passing play and live
 * positions to the deck and the overview pane and refreshing the active panel on every update.
 * Menu items, key presses and buttons go through guard methods that return early while an export
 * is busy or no session is loaded, then stop playback and put a content view into the activity
 * slot. The static instance, the selected segment, the active panel and the idle flag are shared
 * state; idle decides whether the wave or spectrum view fills the slot. bindFullScreen and
 * initKeyHandlers read the scene and its window, so they only work once this pane has been placed
 * in a shown stage.
 */
package org.elrotra.bpmdj.mixedit.panels;

import java.io.File;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.elrotra.bpmdj.mixedit.gui.AboutPanel;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.gui.SoundcardDialog;
import org.elrotra.bpmdj.mixedit.gui.panels.transport.TransportBar;
import org.elrotra.bpmdj.mixedit.spectrum.StereoSpectrumPane;
import org.elrotra.bpmdj.mixedit.spectrum.WaveformPane;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.controls.PlayButton;
import org.elrotra.bpmdj.mixedit.controls.PressListener;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;
import org.elrotra.bpmdj.mixedit.controls2.LevelMeter;
import org.elrotra.bpmdj.mixedit.controls2.MessagePopup;
import org.elrotra.bpmdj.mixedit.tempo.TempoDisplay;
import org.elrotra.bpmdj.mixedit.tempo.MixSettingsPane;
import org.elrotra.bpmdj.mixedit.analysis2.AnalysisPanel;
import org.elrotra.bpmdj.mixedit.analysis2.StatusBar;
import org.elrotra.bpmdj.mixedit.songinfo.SongInfoBar;
import org.elrotra.bpmdj.mixedit.songinfo.SongInfoEditor;
import org.elrotra.bpmdj.mixedit.settings.ColorSettingsPane;
import org.elrotra.bpmdj.mixedit.settings.LatencyCalibrationDialog;
import org.elrotra.bpmdj.mixedit.browser.NnSettingsPane;
import org.elrotra.bpmdj.mixedit.browser.SongSelector;
import org.elrotra.bpmdj.mixedit.gui.remote.DownloadDialog;
import org.elrotra.bpmdj.mixedit.gui.remote.RemotesDialog;
import org.elrotra.bpmdj.mixedit.mixlist.MixDeleteDialog;
import org.elrotra.bpmdj.mixedit.mixlist.MixBrowser;
import org.elrotra.bpmdj.mixedit.gui.cue.CueRecorder;
import org.elrotra.bpmdj.mixedit.gui.export.ExportPane;
import org.elrotra.bpmdj.mixedit.gui.export.MixcloudPrompt;
import org.elrotra.bpmdj.mixedit.gui.export.MixcloudUpload;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.MixListener;
import org.elrotra.bpmdj.mixedit.playback2.SessionError;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.Snapshot;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.playlist.action.ClearEqAction;
import org.elrotra.bpmdj.mixedit.playlist.action.DeleteSongAction;
import org.elrotra.bpmdj.mixedit.playlist.action.EditAction;
import org.elrotra.bpmdj.mixedit.playlist.action.EqArrayAction;
import org.elrotra.bpmdj.mixedit.playlist.action.MatchEqAction;
import org.elrotra.bpmdj.mixedit.playlist.action.SongAction;
import org.elrotra.bpmdj.mixedit.playlist.action.ToggleAction;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.AppState;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.application.TitleBar;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.audio.effects.DeckListener;
import org.elrotra.bpmdj.mixedit.audio.export.Exporter;
import org.elrotra.bpmdj.mixedit.audio.export.ProjectArchiver;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;
import org.elrotra.events.ScheduledTask;

/**
 * Root pane of the editor; onGridChanged receives grid positions from the audio sinks, while
 * onUpdate, onRange, onSession and onError receive changes from the mix controller.
 */
public class MainWindow extends BorderPane implements DeckListener, MixListener {
	/**
	 * Overview pane built in createHeader; onGridChanged sends it the play position and the live
	 * position.
	 */
	Overview library;
	public TimelinePane deck;
	/**
	 * The three band buttons mirror PaletteProvider.bands: 1, 2 or 3 pushes one button, any other
	 * value pushes all three.
	 */
	final ImageButton lowButton = new ImageButton("menu_lo").setTooltip(S.tooltip_lo);
	final ImageButton midButton = new ImageButton("menu_mid").setTooltip(S.tooltip_mid);
	final ImageButton highButton = new ImageButton("menu_hi").setTooltip(S.tooltip_hi);
	/**
	 * Plays the last recorded cue through playCue; refreshVisibility hides it together with the
	 * flagged menu items.
	 */
	final ImageButton cueButton = new ImageButton("cue").setTooltip(S.tooltip_cue);
	final TransportBar transport = new TransportBar(this);
	/**
	 * Holds the open activity as its content and, while idle, the wave or spectrum view as its
	 * child.
	 */
	SlotPane activities = new SlotPane();

	public EffectsSlot effectsPanel;

	public TempoSlot tempoPanel;

	public QualitySlot qualityPanel;

	public EqualizerSlot equalizerPane;

	public InfoSlot songInfoPanel;

	/** The segment the shown track panel belongs to. */
	public Segment currentTrack;

	SplitLayout centerPane;

	/**
	 * Static reference to the last constructed window, set as the first step of the constructor.
	 */
	public static MainWindow instance;

	public MainWindow() {
		instance = this;
		
		// The header must be built first: it creates the overview pane, which createCenter then
		// links to the deck, and the Wave and Spectrum menu items that toggleSpectrum below needs.
		this.setTop(createHeader());
		this.setCenter(createCenter());
		this.setBottom(createFooter());
		
		// Registers for mix changes, which arrive in onUpdate, onRange, onSession and onError.
		AppContext.mixController.addListener(this);

		lowButton.setPressListener(lowPress);
		midButton.setPressListener(midPress);
		highButton.setPressListener(highPress);

		// Pushes the band buttons to match the stored band value before the user sees them.
		updateModeButtons();
		// spectrumOn starts false, so this call turns it on; since idle is true the window opens
		// with the spectrum view in the activity slot.
		toggleSpectrum();
		
		// Changes to live output stop playback through a StopTask, split changes relayout through
		// a LayoutTask, and display or library settings changes trigger a refresh.
		MixerController.liveOutput.addObserver(sessionTask);
		MixerController.split.addObserver(new LayoutTask(this));
		MixerController.display.addObserver(refreshTask);
		
		cueButton.setPressListener(this::playCue);

		MixLibrary.settings.addObserver(new RefreshTask(this));
		
		// The slot panels and the crossfade panel are built last, after the layout is in place.
		createControllers();
	}
	
	/**
	 * Builds six menus in this order: library, mix, output, display, remote and help. Items
	 * created with the flag set to true are also put into toggleItems.
	 */
	private MenuBar createMenuBar() {
		MenuBar menuBar = new MenuBar();
		
		Menu mixmenu = new Menu(S.menu_mix);
		MenuItem newItem = createMenuItem(S.menu_new, "menu_new_mix", (e) -> createNewMix());
		MenuItem openItem = createMenuItem(S.menu_mix_open, "sessions", (e) -> openSessions());
		MenuItem infoItem = createMenuItem(S.menu_mix_description, null, (e) -> openInfo());
		MenuItem tempoItem = createMenuItem(S.menu_mix_tempo, null, true, (e) -> showRecorder());
		MenuItem saveAsItem = createMenuItem(S.menu_mix_save_as, "save", (e) -> saveAs(e));
		MenuItem moveToItem = createMenuItem(S.menu_mix_move_to, null, (e) -> moveTo(e));
		MenuItem deleteItem = createMenuItem(S.menu_mix_delete, "delete_mix", (e) -> new MixDeleteDialog(this,AppContext.mixController.session));
		MenuItem exportItem = createMenuItem(S.menu_mix_export, "export", (e) -> exportWave());
		MenuItem zipItem = createMenuItem(S.menu_mix_zip, "export", (e) -> exportZip());
		MenuItem undoItem = createMenuItem(S.menu_mix_undo, "undo", true, (e) -> undo());
		MenuItem redoItem = createMenuItem(S.menu_mix_redo, "redo", true, (e) -> redo());
		MenuItem matchEqItem = createMenuItem(S.action_match_eq, null, true, (e) -> matchEq());
		MenuItem clearEqItem = createMenuItem(S.action_clear_all_eq, null, true, (e) -> clearEq());
		
		mixmenu.getItems().addAll(newItem, openItem, saveAsItem, moveToItem, deleteItem, exportItem, zipItem);
		// The upload entry is added only when mp3 support is available, right after the zip export
		// entry.
		if (AppContext.mp3Support.available){
			MenuItem mixcloudItem = createMenuItem(S.menu_mix_upload, "export", (e) -> exportMixcloud());
			mixmenu.getItems().add(mixcloudItem);
		}
		mixmenu.getItems().addAll(
				new SeparatorMenuItem(),
				infoItem, 
				tempoItem,
				matchEqItem,
				clearEqItem,
				undoItem,
				redoItem);
		
		Menu libraryMenu = new Menu(S.menu_library);
		MenuItem importItem = createMenuItem(S.menu_library_import_tracks, "rescan", (e) -> importTracks());
		MenuItem nnItem = createMenuItem(S.menu_library_nn_settings, "search", true, (e) -> new NnSettingsPane(this));
		MenuItem libraryOpenItem = createMenuItem(S.menu_library_mixes, "sessions", (e) -> openMixes());
		MenuItem libraryImportItem = createMenuItem(S.menu_library_import_mixes, "sessions", (e) -> importMixes());
		MenuItem quitItem = createMenuItem(S.menu_quit, null, (e) -> quit());
		libraryMenu.getItems().addAll(libraryImportItem,libraryOpenItem,importItem,nnItem,quitItem);
		
		
		Menu remoteMenu = new Menu("Remote");
		MenuItem remoteSettingsItem = createMenuItem("Settings", "remotes", (e) -> new RemotesDialog(this));
		MenuItem remoteRecommendationsItem = createMenuItem(S.menu_mix_download_tracks, "download", (e) -> new DownloadDialog(this));
		remoteMenu.getItems().addAll(remoteSettingsItem, remoteRecommendationsItem);
		
		Menu outputMenu = new Menu(S.menu_output);
		MenuItem latencyItem = createMenuItem(S.menu_output_latency, null, (e) -> openLatencyDialog());
		MenuItem soundCardSelect = createMenuItem(S.menu_output_soundcards, null, (e) -> openSoundcards());
		outputMenu.getItems().addAll(createMonoItem(), createLiveItem(), soundCardSelect, latencyItem);
		
		Menu displayMenu = new Menu(S.menu_display);
		displayMenu.getItems().addAll(
				createFullscreenItem(),
				createMenuItem(S.menu_display_colors, "colors", (e) -> new ColorSettingsPane(this)),
				createSmoothItem(),
				createDelineateItem(),
				createWaveItem(),
				createSpectrumItem()
				);
		
		Menu helpMenu = new Menu(S.menu_help);
		// The about entry opens an AboutPanel through openExport.
		MenuItem aboutItem = createMenuItem(S.menu_about, "about", (e) -> openExport());
		helpMenu.getItems().addAll(aboutItem);
		
		menuBar.getMenus().addAll(libraryMenu, mixmenu, outputMenu, displayMenu, remoteMenu, helpMenu);

		return menuBar;
	}
	
	private MenuItem createMenuItem(String name, String icon, EventHandler<ActionEvent> listener){
		return createMenuItem(name, icon, false, listener);
	}

	/**
	 * Menu items created with the flag set to true; refreshVisibility shows or hides all of them
	 * at once. The list is raw, so each entry is cast back to MenuItem when read.
	 */
	private final ArrayList toggleItems = new ArrayList();
	/**
	 * A null icon name gives a null graphic, so the item has no icon.
	 */
	private MenuItem createMenuItem(String name, String icon, boolean undo, EventHandler<ActionEvent> listener) {
		MenuItem result = new MenuItem(name,iconFor(icon));
		result.setOnAction(listener);
		if (undo) {
			toggleItems.add(result);
		}
		return result;
	}

	/**
	 * Like most actions here, this does nothing while AppState.reportExportBusy() is true, and it
	 * stops playback before the browser opens.
	 */
	private void importMixes() {
		if (AppState.reportExportBusy()) {
			return;
		}
		this.stopAll();
		MixBrowser.importMixes(this);
	}

	private void openSessions() {
		if (AppState.reportExportBusy()) {
			return;
		}
		this.stopAll();
		MixBrowser.openMix(this);
	}

	/**
	 * Runs only when a session is loaded and no export is busy. The equalizer view is refreshed
	 * only when the equalizer slot is the active panel.
	 */
	private void matchEq() {
		if (isUnavailable()) {
			return;
		}
		if (AppState.reportExportBusy()) {
			return;
		}

		new MatchEqAction().run();
		if (this.activePanel == equalizerPane) {
			equalizerPane.equalizer.refresh(); // update EQ levels
		}
	}

	private void clearEq() {
		if (isUnavailable()) {
			return;
		}
		if (AppState.reportExportBusy()) {
			return;
		}

		new ClearEqAction().run();
		if (this.activePanel == equalizerPane) {
			equalizerPane.equalizer.refresh(); // update EQ levels
		}
	}

	IconMenuItem fullscreenItem;
	MenuItem waveItem;
	MenuItem spectrumItem;
	/**
	 * waveOn and spectrumOn are never true together: turning one on turns the other off.
	 */
	boolean waveOn;
	boolean spectrumOn;
	private final WaveformPane waveformPane = new WaveformPane(this);
	private final StereoSpectrumPane spectrumPane = new StereoSpectrumPane(this);

	private ImageView iconFor(String name) {
		return iconFor(name, false);
	}

	/**
	 * Playback and any open activity are closed before the calibration dialog opens.
	 */
	private void openLatencyDialog() {
		if (AppState.reportExportBusy()) {
			return;
		}
		this.stopAll();
		this.closeActivity();
		new LatencyCalibrationDialog(this);
	}

	/**
	 * Fetches the next undo action from the mix controller and reports on the status bar when
	 * there is none. Otherwise prepareFor stops playback as needed, the action is undone, and the
	 * open activity is refreshed; a popup names the action if undo fails.
	 */
	public void undo() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (isUnavailable()) {
			return;
		}
		MixController mix = AppContext.mixController;
		EditAction action=mix.getUndoAction();
		if (action == null) {
			StatusBar.INSTANCE.setStatus(S.undo_nothing);
		} else {
			// Runs before the mix changes, so playback and any activity that closes on change are
			// ended first.
			prepareFor(action);
			if (mix.undoAction(action)) {
				StatusBar.INSTANCE.setStatus(S.undid +" "+ action.toString());
				invalidateActivity();
			} else {
				new MessagePopup(this, S.cannot_undo, action.toString());
			}
		}
	}

	/**
	 * Refreshes the activity content, if there is one, so it shows the changed mix.
	 */
	private void invalidateActivity() {
		if (activities.content != null) {
			activities.content.refresh();
		}
	}

	/**
	 * Decides whether an undo or redo needs playback stopped. A TrackAction on the selected
	 * crossfade, or a SongAction on the selected clip, matched by getOrder() against songId, keeps
	 * playback running; for example, a SongAction with songId 3 while clip 3 is selected returns
	 * early. Toggle and EQ array actions never stop playback. Every other case calls stopAll and
	 * closes the activity if its closesOnChange() is true.
	 */
	private void prepareFor(EditAction action) {
		if (action instanceof TrackAction) {
			TrackAction trackAction = (TrackAction) action;
			if (selectedSegment != null && selectedSegment instanceof Crossfade
					&& selectedSegment.getOrder() == trackAction.songId
					) {
				return;
			}
		} else if (action instanceof SongAction) {
			SongAction songAction = (SongAction) action;
			if (selectedSegment != null && selectedSegment instanceof Clip
					&& selectedSegment.getOrder()== songAction.songId) {
				return;
			}
		} else if (action instanceof ToggleAction
				|| action instanceof EqArrayAction) {
			return; 
		}
		stopAll();
		if (activities.content != null && activities.content.closesOnChange()) {
			closeActivity();
		}
	}

	/**
	 * Mirrors undo using the redo action; here the activity is refreshed before the status text is
	 * set.
	 */
	public void redo() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (isUnavailable()) {
			return;
		}
		MixController mix = AppContext.mixController;
		EditAction action=mix.getRedoAction();
		if (action == null) {
			StatusBar.INSTANCE.setStatus(S.redo_nothing);
		} else {
			prepareFor(action);
			if (mix.redoAction(action)) {
				invalidateActivity();
				StatusBar.INSTANCE.setStatus(S.redid +" "+ action.toString());
			} else {
				new MessagePopup(this, S.cannot_redo, action.toString());
			}
		}
	}

	/**
	 * Keeps the fullscreen item icon in step with the stage's fullscreen state and sets it once
	 * now. It needs the pane to be in a scene whose window is a Stage, and fullscreenItem to have
	 * been built by createMenuBar.
	 */
	public void bindFullScreen() {
		((Stage) this.getScene().getWindow()).fullScreenProperty().addListener((observable, oldValue, newValue) ->{
			fullscreenItem.updateIcon();
		});
		fullscreenItem.updateIcon();
	}

	/**
	 * Loads the icon resource "desktop_" + name + "_on" or "_off" and scales it to 20 by 20; for
	 * example ("wave", true) loads desktop_wave_on. A null name gives null, which leaves a menu
	 * item without an icon.
	 */
	public static ImageView iconFor(String name, boolean active) {
		if (name == null) {
			return null;
		}
		return new ImageView(LabelFactory.resize(IconLoader.load("desktop_" + name + (active ? "_on" : "_off")), 20, 20));
	}

	private MenuItem createLiveItem() {
		return new LiveOutputItem(this, S.menu_output_live, "mono");
	}

	private void openSoundcards() {
		new SoundcardDialog(this);
	}

	private MenuItem createMonoItem() {
		return new MonoOutputItem(this, S.menu_output_mono, "mono");
	}

	private MenuItem createSmoothItem() {
		return new SmoothItem(this, S.menu_display_smooth, "mono");
	}

	private MenuItem createDelineateItem() {
		return new DelineateItem(this, S.menu_display_delignate, "mono");
	}

	/**
	 * Also keeps the item in fullscreenItem so bindFullScreen can update its icon.
	 */
	private MenuItem createFullscreenItem() {
		return fullscreenItem = new FullScreenItem(this, S.menu_display_fullscreen, "fullscreen");
	}

	private MenuItem createWaveItem() {
		this.waveItem = new MenuItem("Wave");
		waveItem.setOnAction((event) -> toggleWave());
		return this.waveItem;
	}

	private MenuItem createSpectrumItem() {
		this.spectrumItem = new MenuItem("Spectrum");
		spectrumItem.setOnAction((event) -> toggleSpectrum());
		return this.spectrumItem;
	}

	/**
	 * Flips the wave view; turning it on forces spectrum off. For example, with spectrum on, one
	 * toggle leaves wave on and spectrum off.
	 */
	private void toggleWave() {
		this.waveOn = !this.waveOn;
		if (this.waveOn) {
			this.spectrumOn = false;
		}
		this.applyViewState();
	}

	private void toggleSpectrum() {
		this.spectrumOn = !this.spectrumOn;
		if (this.spectrumOn) {
			this.waveOn = false;
		}
		this.applyViewState();
	}

	/**
	 * Shows the wave or spectrum view only when one of them is on and no activity is open (idle).
	 * Otherwise the slot's child is cleared. Both menu icons are reset to their on or off image
	 * each time.
	 */
	private void applyViewState() {
		boolean visible = (waveOn || spectrumOn) && idle;
		if (!visible) {
			activities.setChild(null);
		} else {
			if (waveOn) {
				activities.setChild(waveformPane);
			} else {
				activities.setChild(spectrumPane);
			}
		}
		waveItem.setGraphic(iconFor("wave", this.waveOn));
		spectrumItem.setGraphic(iconFor("spectrum", this.spectrumOn));
	}

	/**
	 * Top bar of the center: the three band buttons in one box, then the cue button; buildMeters
	 * later appends the meters.
	 */
	Node createTopBar() {
		HBox topBar = new HBox(5);
		topBar.setPadding(new Insets(5, 5, 5, 5));

		topBar.getChildren().addAll(new HBox(lowButton,midButton,highButton), cueButton);

		return topBar;
	}

	private Node createLibraryPane() {
		library = new Overview(AppContext.mixController);
		return library;
	}

	/**
	 * Builds the top bar with meters, the timeline deck and the split layout. The overview pane,
	 * if the header already made it, is given the deck as its controller.
	 */
	private Node createCenter() {
		HBox topBar = (HBox) createTopBar();
		buildMeters(topBar);

		deck = new TimelinePane(AppContext.mixController);
		if (library != null) {
			library.setController(deck);
		}
		centerPane = new SplitLayout(deck, transport, activities, new VBox(LabelFactory.topEdge(false, 20), topBar));
		topBar.setId("middleBar");
		

		return centerPane;
	}

	Node createHeader() {
		SongInfoBar songInfoBar = new SongInfoBar(createLibraryPane());
		return new VBox(
				createMenuBar(),
				songInfoBar,
				LabelFactory.bottomEdge(false, 20));
	}

	/**
	 * Clicking anywhere on the status bar opens or closes the analysis activity.
	 */
	Node createFooter() {
		StatusBar footer = new StatusBar();
		footer.setOnMouseClicked((event) -> toggleAnalysis());
		return footer;
	}

	/**
	 * True while no activity is open; showContent clears it and closeActivity sets it again.
	 */
	boolean idle = true;
	HBox deckBar;
	final ScheduledTask refreshTask = new RefreshTask(this);

	LevelMeter leftMeter;
	ColumnConstraints leftColumn;
	ColumnConstraints rightColumn;

	/**
	 * Pressing the low button while low mode is already on resets bands to 0, which pushes all
	 * three buttons; otherwise it sets bands to 1. The mid and high listeners do the same with 2
	 * and 3.
	 */
	private final PressListener lowPress = () -> {
		if (PaletteProvider.bands.value == 1) {
			resetMode();
		} else {
			PaletteProvider.bands.setValue(1);
		}
		updateModeButtons();
	};
	private final PressListener midPress = () -> {
		if (PaletteProvider.bands.value == 2) {
			resetMode();
		} else {
			PaletteProvider.bands.setValue(2);
		}
		updateModeButtons();
	};
	private final PressListener highPress = () -> {
		if (PaletteProvider.bands.value == 3) {
			resetMode();
		} else {
			PaletteProvider.bands.setValue(3);
		}
		updateModeButtons();
	};

	/**
	 * The right column is the play side, shown also when not split: the monitor player, which
	 * plays the play sink (and the play toggle, as the space key). The left one is the main player
	 * of the live side.
	 */
	private void buildMeters(HBox topBar) {
		// Left side: the main player's meter, its tempo display and a play button; the meter takes
		// all spare width.
		deckBar = new HBox();
		leftMeter = new LevelMeter(AppContext.mainPlayer);
		leftMeter.setMinWidth(100);
		leftMeter.setPrefHeight(25);
		leftMeter.setMaxHeight(25);
		PlayButton left = new PlayButton(false);
		// Kept in a field, unlike the right display; clicking either tempo display opens the mix
		// settings pane.
		tempoDisplay = new TempoDisplay();
		tempoDisplay.setOnMouseClicked((e) ->
			showRecorder()
		);
		deckBar.getChildren().addAll(leftMeter,tempoDisplay, left); // TEMPO DISPLAY
		HBox.setHgrow(leftMeter, Priority.ALWAYS);
		deckBar.setAlignment(Pos.CENTER);

		HBox deck2Bar = new HBox();
		LevelMeter rightMeter = new LevelMeter(AppContext.monitorPlayer);
		rightMeter.setMinWidth(100);
		rightMeter.setPrefHeight(25);
		rightMeter.setMaxHeight(25);
		rightMeter.setActive(true);
		PlayButton right = new PlayButton(true);
		TempoDisplay tempoDisplay2 = new TempoDisplay();
		// The right tempo display is updated by the play sink.
		AppContext.playSink.setTempoListener(tempoDisplay2);
		tempoDisplay2.setOnMouseClicked((e) ->
			showRecorder()
		);
		
		deck2Bar.getChildren().addAll(rightMeter,tempoDisplay2, right);
		HBox.setHgrow(rightMeter, Priority.ALWAYS);
		deck2Bar.setAlignment(Pos.CENTER);

		// Two columns at 50 percent each; their constraints are kept in fields.
		GridPane meterPane = new GridPane();
		meterPane.add(deckBar, 0, 0);
		meterPane.add(deck2Bar, 1, 0);
		leftColumn = new ColumnConstraints();
		rightColumn = new ColumnConstraints();
		leftColumn.setPercentWidth(50);
		rightColumn.setPercentWidth(50);
		meterPane.getColumnConstraints().addAll(leftColumn, rightColumn);
		HBox.setHgrow(meterPane, Priority.ALWAYS);
		topBar.getChildren().add(meterPane);
	}

	/**
	 * Opens the mix settings pane on the right side of a split view, stopping playback first. It
	 * does nothing without a session, while scheduleFlush() returns true, or while an export is
	 * busy.
	 */
	private void showRecorder() {
		if (isUnavailable() || MixLibrary.scheduleFlush()) {
			return;
		}
		if (AppState.reportExportBusy()) {
			return;
		}
		showContent(new MixSettingsPane(this), SlotPane.RIGHT, true);
	}

	/**
	 * Stops playback and closes the activity before replacing the session with a new, empty song.
	 */
	private void createNewMix() {
		if (AppState.reportExportBusy()) {
			return;
		}
		this.stopAll();
		closeActivity();
		Song newMix = Song.createNew();
		AppContext.mixController.setSession(newMix);
	}

	public void showCueDialogDefault() {
		openSongSelector(5, null);
	}

	public void showOtherDialogDefault() {
		openSongSelector(6, null);
	}

	/**
	 * Stops playback and opens a song selector with the given mode and the selected segment's
	 * order, or -1 when there is none, filling the slot with fade 0.25.
	 */
	private void openSongSelector(int selectClip, Segment selected) {
		stopAll();
		int selectedPos = selected != null ? selected.getOrder() : -1;
		SongSelector selector = new SongSelector(this, selectClip, selectedPos);
		showContent(selector, 0.25);
	}

	/**
	 * If the selected segment is playing, the playhead is moved back to that segment's offset
	 * before playback stops. The active panel is deactivated and the transport bar cleared, but
	 * the activity slot is left open.
	 */
	public void stopAll() {
		if (this.selectedSegment != null && selectedSegment.isPlaying()) {
			int position = selectedSegment.offset;
			AppContext.playhead.setValue(position);
		}
		MixLibrary.stop();
		this.closeCurrent();
		transport.clear();
	}

	public Segment selectedSegment;

	public void closeAll() {
		this.stopAll();
	}

	/**
	 * Opens the song selector for the given crossfade
	 * 
	 * @param cue
	 */
	public void showCrossfade(Crossfade cue) {
		openSongSelector(4, cue);
	}

	/**
	 * A null clip is ignored. The deck's hovered item is dropped if it is this clip. The delete
	 * action runs after the shared lock is released, and timing starts again afterwards.
	 */
	public void deleteClip(Clip song) {
		if (song == null) {
			return;
		}
		if (song == deck.hoveredItem) {
			deck.hoveredItem = null;
		}
		stopAll();
		LockHelper.releaseSharedLock();
		new DeleteSongAction(song).run();
		LockHelper.startTiming();
	}

	public void showSegment(Segment segment) {
		transport.show(segment);
	}

	/**
	 * Shows the segment at the given index in the transport bar; nothing happens if the controller
	 * returns null.
	 */
	public void showSegmentAt(int index) {
		Segment segment = AppContext.mixController.getItem(index);
		if (segment != null) {
			showSegment(segment);
		}
	}

	public void showClipEditor(Clip song) {
		openSongSelector(2, song);
	}

	public void openMixes() {
		if (AppState.reportExportBusy()) {
			return;
		}
		stopAll();
		showContent(new MixBrowser(this), 0.25);
	}
	
	public void openExport() {
		if (AppState.reportExportBusy()) {
			return;
		}
		stopAll();
		showContent(new AboutPanel(this), 0.25);
	}

	public void openInfo() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (isUnavailable()) {
			return;
		}
		stopAll();
		showContent(new SongInfoEditor(this), 0.50);
	}

	public void quit() {
		stopAll();
		closeActivity();
		this.getScene().getWindow().hide();
	}

	/**
	 * Observer on live output changes, registered in the constructor.
	 */
	final ScheduledTask sessionTask = new StopTask(this);

	@Override
	public void onUpdate() {
		refreshLayout();
		// the mix changed while it doesn't play: it plays again from the play marker, rendered anew
		if (!AppContext.monitorPlayer.events2.enabled) {
			deck.replay();
		}
	}

	/**
	 * The range values are not used; the active panel is just updated.
	 */
	@Override
	public void onRange(double d, double e) {
		refreshLayout();
	}

	/**
	 * A new session stops playback and closes the activity. The title becomes the song file's
	 * folder name followed by that folder's parent path in brackets, for example "Friday
	 * [/music/mixes]" for /music/mixes/Friday/mix.
	 */
	@Override
	public void onSession(Song session) {
		stopAll();
		closeActivity();
		if (session != null) {
			File dir = session.getFile().getParentFile();
			TitleBar.setTitle(dir.getName() + " [" + dir.getParent() + "]");
		}

		// For a session on channel 0 this opens the song selector at once, but only while
		// scheduleFlush() returns false.
		boolean newSession = !MixLibrary.scheduleFlush();
		// automatically open cue dialog on new song
		if (session != null && session.getChannel() == 0 //
				&& newSession) {
			showCueDialogDefault();
		}
	}

	/**
	 * When scheduleFlush() returns true, the transport bar, every flagged menu item and the cue
	 * button are hidden, and the center pane is asked to lay out again.
	 */
	public void refreshVisibility() {
		boolean canRecord = !MixLibrary.scheduleFlush();

		transport.setVisible(canRecord);
		centerPane.requestLayout();
		for (Object menuItem : toggleItems) {
			((MenuItem) menuItem).setVisible(canRecord);
		}
		LabelFactory.setShown(cueButton, canRecord);
	}

	@Override
	public void onError(SessionError error) {
		refreshLayout();
	}

	/**
	 * Playback and the activity are closed before the browser saves a copy of the current session.
	 */
	private void saveAs(ActionEvent event) {
		stopAll();
		closeActivity();
		MixBrowser.saveMixAs(this, AppContext.mixController.session);
	}

	private void moveTo(ActionEvent event) {
		stopAll();
		closeActivity();
		MixBrowser.moveMix(this, AppContext.mixController.session);
	}

	public void closeCurrent() {
		if (this.activePanel != null) {
			this.activePanel.deactivate();
		}
	}

	/**
	 * Prevent adding the same listener to a sink twice.
	 */
	private boolean listeningToAudio = false;
	private boolean listeningToSettings = false;

	/**
	 * The live sink listener follows the liveOutput switch, added when it turns on and removed
	 * when it turns off; the flag is reset when no live sink exists. The play sink listener is
	 * added once, as soon as that sink exists.
	 */
	void updateListeners() {
		if (AppContext.liveSink != null) {
			if (MixerController.liveOutput.enabled) {
				if (!this.listeningToAudio) {
					AppContext.liveSink.addListener(this);
					this.listeningToAudio = true;
				}
			} else {
				if (this.listeningToAudio) {
					AppContext.liveSink.removeListener(this);
					this.listeningToAudio = false;
				}
			}
		} else {
			this.listeningToAudio = false;
		}
		if (!this.listeningToSettings && AppContext.playSink != null) {
			AppContext.playSink.addListener(this);
			listeningToSettings = true;
		}
	}

	/**
	 * Positions from the live sink go to the live marker of the deck and the overview, but become
	 * -1 while live output is off. Positions from any other sink go to the play marker.
	 */
	@Override
	public void onGridChanged(AudioSink method, int value) {
		if (method == AppContext.liveSink) {
			if (!MixerController.liveOutput.enabled) {
				value = -1;
			}
			deck.setLiveOffset(value);
			if (library != null) {
				library.setMonitorPosition(value);
			}
		} else {
			deck.setPlayOffset(value);
			if (library != null) {
				library.setPosition(value);
			}
		}
	}

	/**
	 * Shows the last recorded cue in the cue panel and moves the live position to it; a popup
	 * appears if no cue exists. It does nothing while an export is busy, without a session, or
	 * while scheduleFlush() returns true.
	 */
	public void playCue() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (isUnavailable()) {
			return;
		}
		if (MixLibrary.scheduleFlush()) {
			return;
		}
		Boundary cue = CueRecorder.lastCue();
		if (cue == null) {
			// don't have a cue
			new MessagePopup(this, S.toast_no_cue_created);
		} else {
			this.transport.clear();
			this.cueController.show(cue);
			this.deck.seekLive(cue.getPosition());
		}
	}

	/**
	 * Sets the controller to the cue
	 * 
	 * @param cue
	 */
	public void showCue(Boundary cue) {
		// Unlike playCue, this neither checks the session nor seeks.
		if (AppState.reportExportBusy()) {
			return;
		}
		this.transport.clear();
		this.cueController.show(cue);
	}

	/**
	 * Returns false, changing nothing, while an export is busy. Otherwise the cue panel closes if
	 * it is active, the cue is removed, and the deck lays out again.
	 */
	public boolean removeCue(Boundary cue) {
		if (AppState.reportExportBusy()) {
			return false;
		}
		if (activePanel == cueController) {
			closeCurrent();
		}
		AppContext.mixController.removeCue(cue);
		deck.requestLayouts();
		return true;
	}

	/**
	 * Closes the active panel only when it is the cue panel.
	 */
	public void onCueReleased() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (activePanel != cueController) {
			return;
		}
		this.closeCurrent();
	}

	public BoundarySlot cueController=new BoundarySlot(this);

	/**
	 * Panel currently shown for a segment or cue; refreshLayout updates it and closeCurrent
	 * deactivates it.
	 */
	PanelState activePanel = null;

	TempoDisplay tempoDisplay;

	void setLayout(Node child, double x, double y) {
		child.setLayoutX(x);
		child.setLayoutY(y);
	}

	/**
	 * Centers a node on the point (i, y) using its preferred size; a 40 by 20 node at (100, 50) is
	 * placed at (80, 40).
	 */
	void centerNode(Node node, int i, double y) {
		node.setLayoutX(i - node.prefWidth(-1) / 2);
		node.setLayoutY(y - node.prefHeight(-1) / 2);
	}

	/**
	 * True when there is no mix controller or it holds no session; undo, redo, EQ and export
	 * actions stop here.
	 */
	private boolean isUnavailable() {
		return AppContext.mixController == null //
				|| AppContext.mixController.session == null;
	}

	/**
	 * After a zip file is chosen, the analysis activity opens and a ProjectArchiver starts for the
	 * current session; cancelling the dialog does nothing.
	 */
	public void exportZip() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (isUnavailable()) {
			return;
		}
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(S.activity_label_export_zip);
		FileChooser.ExtensionFilter zip = new FileChooser.ExtensionFilter("Zip files", //
				"*.zip" //
		);
		fileChooser.getExtensionFilters().add(zip);

		File zipFile = fileChooser.showSaveDialog(this.getScene().getWindow());
		if (zipFile == null) {
			return;
		}
		showAnalysis();
		new ProjectArchiver(AppContext.mixController.session, zipFile).start();
	}

	/**
	 * Offers wav, plus mp3 when mp3 support is available. A name that Exporter.isSupported rejects
	 * gives a popup, whose text depends on mp3 support, and no export. A valid name opens an
	 * ExportPane in the center split with playback stopped.
	 */
	public void exportWave() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (isUnavailable()) {
			return;
		}

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(S.activity_label_export);
		FileChooser.ExtensionFilter wavFile = new FileChooser.ExtensionFilter("Wave files", //
				"*.wav" //
		);
		fileChooser.getExtensionFilters().add(wavFile);
		if (AppContext.mp3Support.available) {
			FileChooser.ExtensionFilter mp3File = new FileChooser.ExtensionFilter("Mp3 files", //
					"*.mp3" //
			);
			fileChooser.getExtensionFilters().add(mp3File);
		}

		File wavFileFile = fileChooser.showSaveDialog(this.getScene().getWindow());
		if (wavFileFile == null) {
			return;
		}

		if (!Exporter.isSupported(wavFileFile)) {
			new MessagePopup(this, //
					AppContext.mp3Support.available //
					? S.export_requires_proper_ext_wi_lame //
					: S.export_requires_proper_ext_wo_lame //
			);
			return;
		}

		this.showContent(new ExportPane(this, wavFileFile, null), SlotPane.CENTER, true);
	}

	/**
	 * Checks the session in order: title present, artist present and at most 1000 characters, a
	 * begin-point snapshot present and no larger than 10 MiB. The first failed check shows its
	 * popup and returns.
	 */
	public void exportMixcloud() {
		if (AppState.reportExportBusy()) {
			return;
		}
		if (isUnavailable()) {
			return;
		}
		stopAll();
		closeActivity();

		Song song = AppContext.mixController.session;
		if (song.getTitle() == null || song.getTitle().isEmpty()) {
			new MessagePopup(this, S.mixcloud_export_title_missing);
			return;
		}
		if (song.getArtist() == null || song.getArtist().length() == 0) {
			new MessagePopup(this, S.mixcloud_export_description_missing);
			return;
		}
		if (song.getArtist().length() > 1000) {
			new MessagePopup(this, S.mixcloud_export_description_too_long);
			return;
		}
		Snapshot image = song.getBeginPoint();
		if (image == null) {
			new MessagePopup(this, S.mixcloud_export_cover_missing);
			return;
		}
		// 10 * 1024 * 1024 is 10,485,760 bytes; an image of exactly that size still passes.
		if (image.getData().length > 10 * 1024 * 1024) {
			new MessagePopup(this, S.mixcloud_export_image_larger_than_10m);
			return;
		}

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save a copy of the mix to...");
		FileChooser.ExtensionFilter mp3File = new FileChooser.ExtensionFilter("Mp3 files", //
				"*.mp3" //
		);
		fileChooser.getExtensionFilters().add(mp3File);

		File exportFile = fileChooser.showSaveDialog(this.getScene().getWindow());
		if (exportFile == null) {
			return;
		}
		// The extension check ignores case, so "MIX.MP3" passes.
		if (!exportFile.toString().toLowerCase().endsWith(".mp3")) {
			new MessagePopup(this, S.mixcloud_export_requires_mp3);
			return;
		}
		// Upload starts only through the prompt's callback, with the title it supplies.
		MixcloudPrompt.ask(title -> uploadMix(exportFile, title));
	}

	/**
	 * Playback was already stopped by exportMixcloud, so the pane opens without stopping it again.
	 */
	private void uploadMix(File mp3File, String title) {
		MixcloudUpload export = new MixcloudUpload(AppContext.mixController, title);
		ExportPane pane = new ExportPane(this, mp3File, export);
		showContent(pane, SlotPane.CENTER, false);
	}

	/**
	 * Puts the slot back into its idle state and turns split off with ratio 0.5; applyViewState
	 * then brings back the wave or spectrum view if one is on.
	 */
	public void closeActivity() {
		activities.showChild();
		this.idle = true;
		applyViewState();
		centerPane.setSplit(false, 0.5);
	}

	/**
	 * Fills the whole slot with the content, without a split, using the given fade ratio; clearing
	 * idle first makes applyViewState remove the wave or spectrum view.
	 */
	void showContent(ContentView content, double fade) {
		this.idle = false;
		activities.setContent(content, SlotPane.FILL);
		applyViewState();
		centerPane.setSplit(false, fade);
	}

	/**
	 * Puts the content on one side of a split view at 0.5, stopping playback first when asked.
	 */
	void showContent(ContentView content, int direction, boolean stopAll) {
		if (stopAll) {
			stopAll();
		}
		activities.setContent(content, direction);
		this.idle = false;
		applyViewState();
		centerPane.setSplit(true, 0.5);
	}

	/**
	 * Called on every layout pass and on each mix change, error or range event.
	 */
	public void refreshLayout() {
		if (activePanel != null) {
			this.activePanel.update();
		}
	}

	/**
	 * Playback stops in both cases; the analysis panel closes if it is open and opens otherwise.
	 */
	private void toggleAnalysis() {
		stopAll();
		if ((activities.content instanceof AnalysisPanel)) {
			this.closeActivity();
		} else {
			this.showAnalysis();
		}
	}

	/**
	 * stopAll runs after the panel is shown; it stops playback and the active panel but leaves the
	 * new activity open.
	 */
	private void showAnalysis() {
		if (AppState.reportExportBusy()) {
			return;
		}
		showContent(new AnalysisPanel(this), 0.25);
		stopAll();
	}

	/**
	 * Each layout pass also updates the active panel so it follows the new sizes.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		refreshLayout();
	}

	/**
	 * Starts in the last import folder if it still exists as a directory, saves the chosen folder,
	 * and queues it for import. Cancelling changes nothing.
	 */
	private void importTracks() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle(S.dialog_import_tracks_title);
		String lastDir = AppContext.database.importDirectory.get();
		if (lastDir != null) {
			File lastDirFile = new File(lastDir);
			if (lastDirFile.exists() && lastDirFile.isDirectory()) {
				directoryChooser.setInitialDirectory(lastDirFile);
			}

		}
		// The dialog is shown without an owner window.
		File result = directoryChooser.showDialog(null);
		if (result == null) {
			return;
		}

		AppContext.database.importDirectory.set(result.toString());
		Services.sessionQueue.enqueue(result.toString(), true);
		// If a song selector is open it stays; otherwise playback stops and the analysis activity
		// opens to show progress.
		if (!(activities.content instanceof SongSelector)) {
			stopAll();
			this.showContent(new AnalysisPanel(this), 0.25);
		}
	}

	/**
	 * Each slot panel gets this window; the crossfade panel is stored on the transport bar.
	 */
	private void createControllers() {
		effectsPanel = new EffectsSlot(this);
		tempoPanel = new TempoSlot(this);
		qualityPanel = new QualitySlot(this);
		equalizerPane = new EqualizerSlot(this);
		cueController = new BoundarySlot(this);
		songInfoPanel = new InfoSlot(this);
		transport.crossfadePanel = new CrossfadePanel(this);
	}

	/**
	 * Maps the band value to pushed buttons: 1 gives low only, 2 mid only, 3 high only, and 0 or
	 * any other value pushes all three.
	 */
	private void updateModeButtons() {
		boolean low,mid,high;
		switch (PaletteProvider.bands.value) {
		case 1:
			high = false;
			mid = false;
			low = true;
			break;
		case 2:
			low = false;
			mid = true;
			high = false;
			break;
		case 3:
			high = true;
			low = false;
			mid = false;
			break;
		default:
			high = true;
			mid = true;
			low = true;
			break;
		}
		if (lowButton != null) {
			lowButton.setPushed(low);
		}
		if (midButton != null) {
			midButton.setPushed(mid);
		}
		if (highButton != null) {
			highButton.setPushed(high);
		}
	}

	private void resetMode() {
		PaletteProvider.bands.setValue(0);
	}

	/**
	 * Handles the bare L, M, H, space and divide keys and returns true for them. Any modifier key
	 * makes it return false, so shortcuts such as Ctrl+M are not taken.
	 */
	private boolean handleKey(KeyEvent keyEvent) {
		KeyCode keyCode = keyEvent.getCode();
		if (keyEvent.isControlDown() || keyEvent.isShiftDown() //
				|| keyEvent.isAltDown() || keyEvent.isMetaDown() || keyEvent.isShortcutDown()) {
			return false;
		}
		switch (keyCode) {
		case L:
			lowPress.buttonDown();
			return true;
		case M:
			midPress.buttonDown();
			return true;
		case H:
			highPress.buttonDown();
			return true;
		case SPACE:
			PaletteProvider.playToggle.toggle();
			return true;
		case DIVIDE:
			this.playCue();
			return true;
		}
		return false;
	}

	/**
	 * Installs a scene-wide filter and a window handler for key presses; the scene and its window
	 * must already exist.
	 */
	public void initKeyHandlers() {
		this.getScene().addEventFilter(KeyEvent.KEY_PRESSED, (keyEvent) -> {
			// Because && binds tighter than ||, handleKey is only tried here when the target is a
			// ListView or RadioButton. If it handles the key, the event is consumed so the list or
			// button does not also react. In every other case the shortcut checks below run.
			if (!(keyEvent.getTarget() instanceof ListView) && !(keyEvent.getTarget() instanceof RadioButton) || //
					!handleKey(keyEvent)) {
				KeyCode keyCode = keyEvent.getCode();
				// Ctrl+F, Ctrl+Z and Ctrl+Y are consumed here; Ctrl+N, Ctrl+O and Ctrl+Q are not.
				if (keyCode == KeyCode.F && keyEvent.isControlDown()) { //
					// enter fullscreen
					((Stage) this.getScene().getWindow()).setFullScreen(true);
					keyEvent.consume();
				} else if (keyCode == KeyCode.N && keyEvent.isControlDown()) {
					this.createNewMix();
				} else if (keyCode == KeyCode.O && keyEvent.isControlDown()) {
					this.openSessions();
				} else if (keyCode == KeyCode.Q && keyEvent.isControlDown()) {
					this.quit();
				} else if (keyCode == KeyCode.Z && keyEvent.isControlDown() //
						&& !(keyEvent.getTarget() instanceof TextArea)) {
					if (!MixLibrary.scheduleFlush()) {
						this.undo();
					}
					keyEvent.consume();
				} else if (keyCode == KeyCode.Y && keyEvent.isControlDown() //
						&& !(keyEvent.getTarget() instanceof TextArea)) {
					if (!MixLibrary.scheduleFlush()) {
						this.redo();
					}
					keyEvent.consume();
				} else if (keyCode == KeyCode.ESCAPE) {
					if (selectedSegment != null || activities.content != null) {
						this.stopAll();
						this.closeActivity();
						keyEvent.consume();
					} else {
						Stage stage = (Stage) this.getScene().getWindow();
						stage.setFullScreen(false);
					}
				}
			} else {
				keyEvent.consume();
			}
		});
		// Receives key presses that bubble up unconsumed: the bare keys of handleKey, then End,
		// Home and Page Down or Up to scroll the deck or fit neighbours forward or back.
		this.getScene().getWindow().addEventHandler(KeyEvent.KEY_PRESSED, (keyEvent) -> {
			KeyCode keyCode = keyEvent.getCode();
			if (handleKey(keyEvent)) {
				keyEvent.consume();
			} else if (keyCode == KeyCode.END) {
				deck.scrollToEnd();
				keyEvent.consume();
			} else if (keyCode == KeyCode.HOME) {
				deck.scrollHome();
				keyEvent.consume();
			} else if (keyCode == KeyCode.PAGE_DOWN) {
				deck.fitNeighbours(true);
				keyEvent.consume();
			} else if (keyCode == KeyCode.PAGE_UP) {
				deck.fitNeighbours(false);
				keyEvent.consume();
			}
		});
	}
}
