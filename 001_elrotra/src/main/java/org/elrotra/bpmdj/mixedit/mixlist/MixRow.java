/*
 * Renders one mix in the browser list: a cover, a header with title, file path and song count,
 * creation and edit dates, disk location, a similarity line and, when selected, the numbered song
 * entries. bindItem only stores the mix; onUpdate redraws every part from it and then calls
 * updateSimilarity, refreshSongs and updateButtons. The song list and similarity line are filled
 * only for a selected row, and the row takes its icons and icon size from its MixBrowser. A single
 * press selects the item in the owning list, a double click or the load button opens the mix, and
 * the delete button opens the delete dialog.
 */
package org.elrotra.bpmdj.mixedit.mixlist;

import java.util.TreeSet;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.format.DateFormatter;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.songinfo.CoverImages;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.LinearCell;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.SongComparator;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.strings.StringResources;

/**
 * A row in the mix browser
 */
public class MixRow extends LinearCell {

	/**
	 * The three caption labels are shown and hidden together by setTitleVisible, following whether
	 * the mix has a name.
	 */
	private Label titleCaption;
	private Label djCaption;
	private Label countCaption;
	private Label titleValue;
	private Label djValue;
	private Label countValue;
	private Label createdValue;
	private Label lastEditValue;
	private Label diskValue;
	private Label similarityLabel;
	private VBox songsBox;

	/**
	 * The mix for this row.
	 */
	private Song mix;
	private ImageButton deleteButton;
	private ImageButton loadButton;
	private ImageView prelistenIcon;
	private Node coverContainer;
	private ImageView coverView;
	/**
	 * Supplies the shared icons and icon size and receives the open and delete actions.
	 */
	private MixBrowser browser;

	MixRow(CandidateListView owner, MixBrowser browser) {
		super(owner);
		this.browser = browser;

		// Shown only while the mix reports getDirty; its 40 by 40 size matches the buttons'
		// maximum height.
		prelistenIcon = IconLoader.view("desktop_prelistening_on");
		prelistenIcon.setFitHeight(40);
		prelistenIcon.setFitWidth(40);

		VBox vbox = new VBox();
		// buildHeader runs first and assigns titleValue and djValue, which the style-class lines
		// below rely on; the remaining labels are assigned inline as they are added.
		vbox.getChildren().addAll(buildHeader(),
			createdValue = new Label(),
			lastEditValue = new Label(),
			diskValue = new Label(),
			similarityLabel = new Label(),
			songsBox = new VBox());
		
		titleValue.getStyleClass().add("mix-title");
		djValue.getStyleClass().add("mix-dj");
		songsBox.getStyleClass().add("mix-songs");
		similarityLabel.getStyleClass().add("mix-similarity");
		
		VBox.setVgrow(songsBox, Priority.NEVER);

		coverView = new ImageView();
		coverContainer = LabelFactory.wrap(coverView, true, 3);
		// The cover stays hidden until onUpdate finds an image for the mix.
		LabelFactory.setShown(coverContainer, false);

		HBox hbox = new HBox();
		hbox.setSpacing(5.0f);
		HBox.setHgrow(vbox, Priority.ALWAYS);
		hbox.setFillHeight(false);
		hbox.getChildren().addAll(coverContainer, vbox);

		// The handlers read the mix field when the event fires, so they follow whatever item the
		// cell is bound to at that moment.
		hbox.setOnMousePressed(event -> {
			if (event.getClickCount() == 1) {
                owner.setSelectedItem(mix);
			}
		});

		hbox.setOnMouseClicked(event -> {
			// A double click opens the mix only when both the mix and the browser are set.
			if (event.getClickCount() == 2 && mix != null && browser != null) {
				browser.selectMix(mix);
			}
		});

		attach(hbox);
	}

	private Node buildHeader() {
		HBox header = new HBox();
		VBox vbox = new VBox();
		vbox.getChildren().addAll(
			createCaptionRow(titleCaption = LabelFactory.createLabel(S.mix_title), titleValue = new Label()),
			createCaptionRow(djCaption = LabelFactory.createLabel(S.mix_dj), djValue = new Label()),
			createCaptionRow(countCaption = LabelFactory.createLabel(S.mix_count), countValue = new Label()));
		HBox.setHgrow(vbox, Priority.ALWAYS);

		header.getChildren().addAll(
			prelistenIcon,
			vbox,
			deleteButton = new ImageButton("delete_mix"),
			loadButton = new ImageButton("load_mix"));
		
		deleteButton.setMaxHeight(40);
		loadButton.setMaxHeight(40);
		
		deleteButton.autoRelease = true;
		loadButton.autoRelease = true;
		// These listeners also read mix at press time; updateButtons shows them only for a
		// selected row with a non-null mix.
		deleteButton.setPressListener(()-> browser.showDeleteDialog(mix));
		loadButton.setPressListener(()-> browser.selectMix(mix));
		return header;
	}

	private HBox createCaptionRow(Label caption, Label value) {
		HBox row = new HBox(5);
		row.getChildren().addAll(caption, value);
		row.setAlignment(Pos.BASELINE_LEFT);
		return row;
	}

	private void refreshSongs() {
		// The song list is rebuilt from scratch on each update, but only for a selected row; every
		// other row keeps an empty box.
		if (mix != null && selected) {
			// The shared lock is released while the mix entries are walked, and timing restarts
			// after the loop.
			LockHelper.releaseSharedLock();
			songsBox.getChildren().clear();
			for (MixEntry entry : (Iterable<MixEntry>) mix) {
				EntryGroup group = EntryRegistry.getOrCreateGroup(entry.getBeat());
				HBox row = new HBox();
				Label label = new Label();
				// 1 is added to the order before the text is appended, so order 0 prints "1. ".
				label.setText(1+entry.getOrder()+". ");
				row.getChildren().add(label);

				// Uses the group title, falling back to the entry label; a null or empty result
				// adds no title label.
				String best = group.getTitle();
				if (best == null) {
					best = entry.getLabel();
				}
				if (best != null && best.length() != 0) {
					Label title = new Label(best);
					row.getChildren().add(title);
				}
				
				EntryInfo info = group.selectBest(false);
				// A missing EntryInfo counts as neither existing nor analyzed, so that entry shows
				// both icons.
				final boolean fileExists = info != null ? info.fileExists : false;
				final boolean analyzed = info != null ? info.analyzed : false;
				if (!fileExists) {
					ImageView missingImage = new ImageView(browser.bgIcon);
					missingImage.setFitWidth(browser.iconSize);
					missingImage.setFitHeight(browser.iconSize);
					row.getChildren().add(missingImage);
				}
				if (!analyzed) {
					ImageView missingImage = new ImageView(browser.mp3Icon);
					missingImage.setFitWidth(browser.iconSize);
					missingImage.setFitHeight(browser.iconSize);
					row.getChildren().add(missingImage);
				}
				songsBox.getChildren().add(row);
			}
			LockHelper.startTiming();
		} else {
			songsBox.getChildren().clear();
		}
	}

	private void updateButtons() {
		// A selected row with a mix gets the delete button and a colour cover; any other row has
		// its cover drawn greyscale.
		if (mix != null && selected) {
			LabelFactory.setShown(deleteButton, true);
			coverView.setEffect(null);
		} else {
			/** Make greyscale */
			coverView.setEffect(new ColorAdjust(0, -1, 0, 0));
			LabelFactory.setShown(deleteButton, false);
		}
		// A dirty mix shows the prelisten icon in place of the load button; load needs a selected,
		// non-null mix that is not dirty.
		boolean dirty = mix != null && mix.getDirty();
		LabelFactory.setShown(prelistenIcon, dirty);
		LabelFactory.setShown(loadButton, mix != null && selected & !dirty);
	}
	
	/**
	 * Set the mix for this row
	 * @param mix	The mix to set
	 */
	protected void setMix(Song mix) {
		this.mix = mix;
	}
	
	/**
	 * The refresh method for this row
	 */
	@Override
	public void onUpdate() {
		// A null or empty name hides both the title value and all three captions.
		if (mix == null || mix.getName() == null || mix.getName().length() == 0) {
			LabelFactory.setShown(titleValue, false);
			setTitleVisible(false);
		} else {
			setTitleVisible(true);
			LabelFactory.setShown(titleValue, true);
			titleValue.setText(mix.getName());
		}

		// The second header row shows getFilePath and is hidden when that path is null or empty.
		String dj = mix == null ? null : mix.getFilePath();
		if (mix == null || dj == null || dj.length() == 0) {
			LabelFactory.setShown(djValue, false);
		} else {
			LabelFactory.setShown(djValue, true);
			djValue.setText(dj);
		}

		// The count, dates and disk rows are shown exactly when a mix is bound.
		boolean loaded = mix != null;

		LabelFactory.setShown(countValue, loaded);
		LabelFactory.setShown(createdValue, loaded);
		LabelFactory.setShown(lastEditValue, loaded);
		LabelFactory.setShown(diskValue, loaded);

		if (loaded) {
			// The count uses getChannel, both to pick the form of "songs" and as the number; the
			// time passes getBeatCount times 60 to formatTime, so 3 becomes 180.
			String countText = StringResources.getFormattedText(mix.getChannel(), "songs", mix.getChannel());
			String duration = NumberFormatter.formatTime((long) (mix.getBeatCount() * 60));
			countValue.setText(countText+" "+duration);

			createdValue.setText(S.mix_created_at+" "+DateFormatter.format(mix.getDuration()));
			lastEditValue.setText(S.mix_last_edit+" "+DateFormatter.format(mix.getLastModified()));
			String mixFile = mix.getTitle();
			// A null title is shown as the literal text "<null>" so the disk row is never blank.
			if (mixFile == null) {
				mixFile = "<null>";
			}
			diskValue.setText(S.mix_where_on_disk+" "+mixFile);
		}

		if (mix == null) {
			LabelFactory.setShown(coverContainer, false);
		} else {
			// The cover is looked up from getBeginPoint and fitted at 80; no image hides the whole
			// container.
			Image image = CoverImages.loadImage(mix.getBeginPoint());
			if (image == null) {
				LabelFactory.setShown(coverContainer, false);
			} else {
				LabelFactory.setShown(coverContainer, true);
				CoverImages.fitToView(coverView, image, 80);
			}
		}
		// Each of these three steps checks the mix and selection itself, so the order only sets
		// which part is refreshed first.
		updateSimilarity();
		refreshSongs();
		updateButtons();
	}

	private void updateSimilarity() {
		// equalSongs is called both ways: true for (mix, session) shows "selected ⊂ open", true
		// for (session, mix) shows "selected ⊃ open", and both show equality. Only when one of
		// these holds are the differences from diffSongs appended, joined with commas; no relation
		// hides the label.
		Song session = AppContext.mixController.session;
		if (mix != null && selected && session != null) {
			// Both comparisons and the diff run between acquireTimed and releaseTimed.
			LockTiming.acquireTimed();
			boolean selectedSubset = SongComparator.equalSongs(mix, session);
			boolean openSubset = SongComparator.equalSongs(session, mix);
			String text = "";
			if (selectedSubset && openSubset) {
				text = "selected = open";
			} else if (selectedSubset) {
				text = "selected \u2282 open";
			} else if (openSubset) {
				text = "selected \u2283 open";
			}

			if (text.length() != 0) {
				TreeSet differences = SongComparator.diffSongs(mix, session);
				if (!differences.isEmpty()) {
					text += ". Differences: "+NumberFormatter.join(differences,", ","");
				}
			}
			LockTiming.releaseTimed();
			LabelFactory.setShown(similarityLabel, text.length() > 0);
			similarityLabel.setText(text);
		} else {
			LabelFactory.setShown(similarityLabel, false);
		}
	}
	
	private void setTitleVisible(boolean value) {
		LabelFactory.setShown(titleCaption, value);
		LabelFactory.setShown(djCaption, value);
		LabelFactory.setShown(countCaption, value);
	}

	@Override
	protected void bindItem(Object item) {
		// The item must be a Song; the display changes only on the next onUpdate.
		setMix((Song) item);
	}
}
