/*
 * Shows and edits the current session song in a top bar, with a clickable cover on the left and,
 * on the right, extra buttons above the mix and DJ name fields and a title label. The bar listens
 * for session changes, keeps the song in track and redraws through refresh, which a RefreshTask
 * also triggers when library settings change. Edits go back to the controller on Enter and on each
 * focus change of either field, but only while track is still the controller's session. Clicking
 * the cover lets the user pick an image file, which after size checks is stored with a PNG
 * thumbnail.
 */
package org.elrotra.bpmdj.mixedit.songinfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.Snapshot;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.controls2.MessagePopup;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.playback2.SessionListener;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * A bar displaying information about the song and allowing to alter it. Like for
 * example the name, etc.
 *
 */
public class SongInfoBar extends HBox implements SessionListener {

	/** the name of the mix */
	private final TextField mixNameField = new TextField();
	
	/** the name of the DJ */
	private final TextField djNameField = new TextField();
	
	/** the cover of the mix */
	private final ImageView coverView = new ImageView();
	
	/** the label of the mix */
	private Label mixLabel;
	
	/** the label of the dj */
	private Label djLabel;
	
	/** the track that is currently selected */
	private Song track;

	/**
	 * Fires on both gaining and losing focus, so edits are written whenever focus enters or leaves
	 * either name field.
	 */
	private final ChangeListener focusListener = (observable, oldValue, newValue) 
			-> onFocusChanged(observable, (Boolean) oldValue, (Boolean) newValue);

	/** the last directory where we attempted to open a cover */
	private static File lastDirectory;

	private EventHandler coverClickHandler = event -> onCoverClicked((MouseEvent) event);


	/**
	 * Creates a new bar
	 */
	public SongInfoBar(Node extraButtons) {
		super(10);
		setId("topBar");
		
		// buildInfoPane must run before refresh and setFocusTraversable below, because it is what
		// creates mixLabel and djLabel.
		VBox title = buildInfoPane(extraButtons);
		HBox.setHgrow(title, Priority.ALWAYS);
		getChildren().addAll(buildCoverPane(), title);
		setFillHeight(false);
		
		// track is still null here, so this first refresh shows the placeholder text until
		// onSessionChange delivers a song.
		AppContext.mixController.addSessionListener(this);
		refresh();
		
		mixNameField.setPromptText(S.main_mix_prompt);
		djNameField.setPromptText(S.main_dj_prompt);
		
		// Enter in the mix field saves and moves on to the DJ field; Enter in the DJ field saves
		// and hands focus to the bar itself.
		mixNameField.setOnAction(event -> {
			applyEdits();
			djNameField.requestFocus();
		});
		
		djNameField.setOnAction(event -> { applyEdits(); requestFocus(); });
		
		mixLabel.setFocusTraversable(true);

		djNameField.focusedProperty().addListener(focusListener);
		mixNameField.focusedProperty().addListener(focusListener);
		
		// Settings changes rerun refresh, which recomputes whether the fields are editable.
		MixLibrary.settings.addObserver(new RefreshTask(this));
	}

	private Node buildCoverPane() {
		coverView.setFitWidth(80);
		coverView.setFitHeight(80);
		// The view does not keep the ratio itself; showCover computes fit sizes that do. Picking
		// on bounds lets clicks on transparent pixels still count.
		coverView.setPreserveRatio(false);
		coverView.setOnMouseClicked(coverClickHandler);
		coverView.setPickOnBounds(true);
		return LabelFactory.wrap(coverView, true, 5.0);
	}
	
	/**
	 * Builds the upper pane
	 * @return the upper pane
	 */
	private VBox buildInfoPane(Node extraButtons) {
		VBox resetBox = new VBox(5);
		HBox topBox = new HBox(0);

		Node flagBox = buildLabelsGrid();
		Node titleBox = buildTitleLabel();

		HBox.setHgrow(flagBox, Priority.ALWAYS);
		VBox.setVgrow(flagBox, Priority.ALWAYS);
		topBox.getChildren().addAll(flagBox, titleBox);

		resetBox.getChildren().addAll(LabelFactory.wrapWithBorder(extraButtons, true, 5.0), topBox);

		return resetBox;
	}
	
	/** 
	 * Builds the grid with the mix and dj name fields
	 * @return the built grid
	 */
	private Node buildLabelsGrid() {
		mixLabel = LabelFactory.createBoldLabel(S.main_mix_legende);
		djLabel = LabelFactory.createBoldLabel(S.main_dj_legende);
		
		mixNameField.setId("titledj");
		djNameField.setId("titledj");
		
		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.add(mixLabel, 0, 0);
		grid.add(djLabel, 0, 1);
		grid.add(mixNameField, 1, 0);
		grid.add(djNameField, 1, 1);
		GridPane.setHgrow(mixNameField, Priority.ALWAYS);
		GridPane.setHgrow(djNameField, Priority.ALWAYS);
		
		return grid;
	}
	
	public static Node buildTitleLabel() {
		Label versionLabel = new Label(
				"Examplesoft/BpmDj\n" + "Premium Mixmate\n" + "v" + "4.9.1");
		versionLabel.setId("software-title");
		return versionLabel;
	}

	/**
	 * Writes the edits made
	 */
	private void applyEdits() {
		if (track == null) {
			return;
		}
		
		// Writing is skipped when the shown song is no longer the controller's session, so stale
		// text is not applied to another song.
		if (AppContext.mixController.session != track) {
			return;
		}
		AppContext.mixController.setSessionText(mixNameField.textProperty().getValue(),
				djNameField.textProperty().getValue());
	}
	
	@Override
	public void onSessionChange(final Song mp) {
		track = mp;
		refresh();
	}
	
	/**
	 * Without a track the fields show fixed placeholder text and are locked. With one they show
	 * its name and file path and are editable unless MixLibrary.scheduleFlush() returns true, and
	 * the cover comes from the track's end point thumbnail.
	 */
	final void refresh() {
		if (track == null) {
			LabelFactory.setShown(mixLabel, false);
			LabelFactory.setShown(djLabel, false);
			mixNameField.setText("BpmDj");
			djNameField.setText(S.bpmdj_url);
			mixNameField.setEditable(false);
			djNameField.setEditable(false);
			// Clears the cover entirely rather than showing the default icon that showCover falls
			// back to.
			coverView.setImage(null);
		} else {
			LabelFactory.setShown(mixLabel, true);
			LabelFactory.setShown(djLabel, true);
			mixNameField.setText(track.getName());
			djNameField.setText(track.getFilePath());

			boolean editable = !MixLibrary.scheduleFlush();
			
			mixNameField.setEditable(editable);
			djNameField.setEditable(editable);
			showCover(CoverImages.loadImage(track.getEndPoint()));
		}
	}
	
	/**
	 * Shows the given cover on the screen
	 * 
	 * @param cover the cover to show, can be <code>null</code>
	 */
	private void showCover(Image cover) {
		if (cover == null) {
			showDefaultCover();
			return;
		}

		double width = cover.getWidth();
		double height = cover.getHeight();
		
		if (width == 0 || height == 0) {
			showDefaultCover();
			return;
		}
		
		// The box is 160 wide (held in fullHeight) by 80 high (held in fullWidth). A 300x100 cover
		// gives proposedWidth 240, which is not below 160, so it fits 160 by
		// round(100*160/300)=53; a 100x100 cover gives 80, so it fits 80 by 80.
		double fullWidth = 80;
		double fullHeight = 2*fullWidth;
		double proposedWidth = Math.round(width * fullWidth / height);
		double proposedHeight = Math.round(height * fullHeight / width);
		if (proposedWidth < fullHeight) {
			coverView.setFitWidth(proposedWidth);
			coverView.setFitHeight(fullWidth);
		} else {
			coverView.setFitWidth(fullHeight);
			coverView.setFitHeight(proposedHeight);
		}
		coverView.setImage(cover);
	}
	
	private void showDefaultCover() {
		coverView.setImage(IconLoader.load("desktop_nocover_off"));
		coverView.setFitWidth(80);
		coverView.setFitHeight(80);
	}

	/**
	 * Stores the given cover and a thumbnail of it
	 */
	private void saveCover(byte[] bytes, Image cover) {
		// The original file bytes are kept unchanged as one snapshot and only the scaled thumbnail
		// is re-encoded as PNG; releaseSharedLock and startTiming bracket the controller update.
		cover = CoverImages.scaleThumbnail(cover);
		LockHelper.releaseSharedLock();
		final Snapshot orig = Snapshot.parseFrom(bytes);
		final Snapshot thumb = CoverImages.encodePng(cover);
		AppContext.mixController.setSessionGroups(orig, thumb);
		LockHelper.startTiming();
	}

	private void onFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		applyEdits();
	}

	/**
	 * Called when the user attempts to load an image
	 */
	private void onCoverClicked(MouseEvent evt) {
		// Same read-only condition as refresh: with no session or a pending flush, the cover
		// cannot be changed.
		if (AppContext.mixController.session == null)
			return;
		if (MixLibrary.scheduleFlush())
			return;

		FileChooser fc = new FileChooser();
		// Walks up to the nearest existing ancestor of the remembered directory; if none exists it
		// ends as null and the chooser uses its default start.
		while (lastDirectory != null && !lastDirectory.exists()) {
			lastDirectory = lastDirectory.getParentFile();
		}
		if (lastDirectory != null) {
			fc.setInitialDirectory(lastDirectory);
		}
		ObservableList<ExtensionFilter> extensionFilters = fc
				.getExtensionFilters();
		extensionFilters.clear();
		extensionFilters.add(new FileChooser.ExtensionFilter("Images",
				"*.png", "*.jpg", "*.jpeg", "*.gif"));
		fc.setTitle(S.activity_label_choose_picture);

		File selectedFile = fc.showOpenDialog(null);

		if (selectedFile == null)
			return;
		
		// Choosing a directory only remembers it; choosing a file remembers its parent for the
		// next dialog, even if later checks reject the file.
		if (selectedFile.isDirectory()) {
			lastDirectory = selectedFile;
			return;
		} else {
			lastDirectory = selectedFile.getParentFile();
		}
		// guard for too large files
		if (selectedFile.length() > 1024 * 1024 * 10) {
			new MessagePopup(this, S.toast_image_fs_too_large,
					NumberFormatter.format(1024 * 1024 * 10.0));
			return;
		}
		// read the image data
		try {
			FileInputStream fis = new FileInputStream(selectedFile);
			// The 10 MiB (10,485,760 byte) limit checked above keeps this length within int range.
			int len = (int) selectedFile.length();
			byte[] bytes = new byte[len];
			int total = 0;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// stream ends; a file that shrank meanwhile leaves trailing zero bytes.
			while (total < len) {
				int result = fis.read(bytes, total, len - total);
				if (result < 0)
					break;
				total += result;
			}
			fis.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			Image cover = new Image(bais);

			// A stream JavaFX cannot decode yields a zero-width Image, which this width check also
			// turns away.
			if (cover.getWidth() < 32) {
				new MessagePopup(this, S.toast_image_too_small, 32);
				return;
			}
			if (cover.getWidth() > 4096 || cover.getHeight() > 4096) {
				new MessagePopup(this, S.toast_image_too_large, 4096);
				return;
			}
			saveCover(bytes, cover);
		} catch (IOException exception) {
			new MessagePopup(this, S.toast_cannot_open_image,
					exception.getLocalizedMessage());
			exception.printStackTrace();

		}
		
	}
}
