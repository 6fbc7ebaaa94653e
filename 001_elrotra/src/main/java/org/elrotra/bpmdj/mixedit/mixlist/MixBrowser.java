/*
 * Lists the songs held by Song.manager as selectable mixes, filtered by the stored search text and
 * sorted by the stored sort order and direction. The search bar, sort box and direction toggle
 * each write their setting to AppContext.database and then call refresh. refresh copies the
 * matching songs into mixes, which the CandidateListView reads back through visitKey and
 * visitRange. The refresher task is attached to Song.manager in onShow and removed in onPause.
 * Static helpers open file choosers to open, import, copy or move mix files, and keep the
 * mixController session pointing at the resulting copy.
 */
package org.elrotra.bpmdj.mixedit.mixlist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;

import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.FontMetrics;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.controls.DirectionToggle;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.controls2.MessagePopup;
import org.elrotra.bpmdj.mixedit.controls2.SearchBar;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowGraph;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowVisitor;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.SortOrder;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.SyncAction;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * The class that allows selection of a mix
 */
public class MixBrowser extends ContentView implements FlowVisitor {

	/**
	 * Pulls its rows from this browser as item source; each row is a MixRow bound to one entry of
	 * mixes.
	 */
	private final CandidateListView mixList = new CandidateListView();
	private final ComboBox sortBox = new ComboBox();
	/**
	 * Shared with every MixRow, which shows bgIcon beside an entry whose file does not exist and
	 * mp3Icon beside one that is not analyzed.
	 */
	Image bgIcon;
	Image mp3Icon;
	/**
	 * Side length of those icons, taken from the default Label font's line height and truncated to
	 * int.
	 */
	int iconSize;

	/**
	 * Registered with the song library only between onShow and onPause.
	 */
	private final ScheduledTask refresher = new MixBrowserRefresher(this);

	/**
	 * The mixes currently shown in the list
	 */
	private ArrayList mixes = new ArrayList<>();

	public MixBrowser(MainWindow mainWindow) {
		super(mainWindow);

		mixList.setItemSource(this);
		mixList.frameLength = 3;
		mixList.setCellFactory(rows -> new MixRow((CandidateListView) rows, this));

		sortBox.getItems().addAll(SortOrder.all);
		// The stored setting is reduced modulo the number of orders, so a larger value still
		// selects an entry; with 4 orders, a stored 6 selects index 2.
		int index = AppContext.database.sortSetting.intValue()%SortOrder.all.length;
		sortBox.setValue(SortOrder.all[index]);

		// Stores the chosen order's ordinal and rebuilds the list; refresh reads the order back
		// from sortBox, not from the database.
		sortBox.valueProperty().addListener( (value, old, nieuw) -> {
			AppContext.database.setSortOrder(((SortOrder) nieuw).ordinal);
			refresh();
		});
		DirectionToggle directionToggle = new DirectionToggle();
		directionToggle.setDescending(AppContext.database.isDescending());
		directionToggle.setDirectionListener((source, desc) -> {
			AppContext.database.setDescending(desc);
			refresh();
		});

		SearchBar searchBar = new SearchBar();
		searchBar.setText(AppContext.database.getSearchText());
		searchBar.addTextListener((observable, oldText, newText) -> {
			AppContext.database.setSearchText(newText);
			refresh();
		});

		mp3Icon = IconLoader.load("desktop_no_bg_on");
		bgIcon = IconLoader.load("desktop_no_mp3_on");

		// The icons are sized to one text line so they sit in line with the song labels in each
		// row.
		Font iconFont =  new Label().getFont();
		final FontMetrics metrics = new FontMetrics(iconFont);
		final double size = metrics.lineHeight;
		iconSize = (int)size;

		HBox layout = new HBox(5);
		layout.getChildren().addAll(LabelFactory.createLabel(S.search), searchBar,
			LabelFactory.createLabel(S.label_sort), sortBox,
			LabelFactory.createLabel(S.sort_direction), directionToggle);
		layout.setAlignment(Pos.BASELINE_LEFT);

		// Lets the list take all spare vertical space below the title and the control row.
		VBox.setVgrow(mixList, Priority.ALWAYS);

		VBox vbox = new VBox(5);
		vbox.getChildren().addAll(LabelFactory.createTitle(S.activity_label_mixes), layout, mixList);

		setContentNode(vbox);
	}

	@Override
	protected void onShow() {
		MixLibrary.reloadAll();
		Song.manager.updateListener(true, refresher);
	}
	
	@Override
	protected void onPause() {
		Song.manager.removeListener(refresher);
	}

	/**
	 * Refresh the list of mixes from the global song administration
	 */
	@Override
	public final void refresh() {
		// Only the walk over allSongs happens between acquireTimed and releaseTimed; sorting and
		// publishing work on the local copy after release.
		LockTiming.acquireTimed();
		ArrayList list = new ArrayList<>();

		String search = AppContext.database.getSearchText();
		// A null or empty search leaves ss null, which turns filtering off; otherwise song.matches
		// always receives lower-cased text.
		String ss = null;
		if (search != null && search.length() !=0) {
			ss = search.toLowerCase();
		}

		for (Song song : Song.manager.allSongs()) {
			if (ss != null && !song.matches(ss)) {
				// Filter the result
				continue;
			}

			list.add(song);
		}
		LockTiming.releaseTimed();

		// The box holds the instances from SortOrder.all, so descending is written onto that
		// shared comparator before each sort.
		SortOrder sort = (SortOrder) sortBox.getValue();
		sort.descending = AppContext.database.isDescending();
		Collections.sort(list, sort);

		setMixes(list);
	}

	/**
	 * Select a mix from the mix browser
	 * @param song		The mix to select
	 */
	void selectMix(Song song) {
		// Opens the chosen mix as the session, then closes this view.
		AppContext.mixController.openSession(song);
		close();
	}

	/**
	 * Shows the proper delete dialog
	 */
	void showDeleteDialog(Song mix) {
		// The dialog may close itself at once, for a null mix or one whose getChannel is below 1.
		new MixDeleteDialog(this, mix);
	}

	/**
	 * Lets the user save a mix under a new file name.
	 */
	public static void saveMixAs(Node owner, final Song mix) {
		if (mix == null) {
			return;
		}
		File file = chooseSaveFile(owner, S.dialog_saveas_title);
		if (file == null) {
			// Don't do anything.
			return;
		}
		saveMixAs(mix, file);
	}

	/** Where the chosen file goes: the mix is copied to it */
	public static void saveMixAs(Song mix, File file) {
		// We copy the real mix to the file
		Song newMix = mix.loadCopy(Song.getBaseName(file));
		// The session switches to the copy only when the copy was created and the copied mix was
		// the open session; otherwise the session is unchanged.
		if (newMix != null && AppContext.mixController.session == mix) {
			AppContext.mixController.setSession(newMix);
		}
	}

	/**
	 * Shows a file chooser to move an existing mix to
	 * another folder
	 * @param owner	The owner element
	 */
	public static void moveMix(Node owner, final Song mix) {
		if (mix == null) {
			return;
		}
		File file = chooseSaveFile(owner, S.menu_mix_move_to);
		if (file == null) {
			// Don't do anything.
			return;
		}
		moveMix(mix, file);
	}

	/** Where the chosen file goes: the mix is moved to it */
	public static void moveMix(Song mix, File file) {
		// The shared lock is released for the file work, and timing is restarted at the end.
		LockHelper.releaseSharedLock();

		// Both paths are canonicalized so two spellings of the same file compare equal; a failure
		// prints the stack trace and leaves that name null.
		File old = Song.songFile(mix.getTitle());
		String oldName = null;
		try {
			oldName = old.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String newName = null;
		try {
			newName = file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Moving onto the current file does nothing; if both names stayed null, Objects.equals
		// treats them as equal and the move is skipped as well.
		if (!Objects.equals(oldName, newName)) {
			// The move is a copy under the new base name followed by clearing the old file, and
			// the file is cleared only if the copy exists.
			Song newMix = mix.loadCopy(Song.getBaseName(file));
			if (newMix != null) {
				if (AppContext.mixController.session == mix) {
					AppContext.mixController.setSession(newMix);
				}
				mix.clearFile();
			}
		}

		LockHelper.startTiming();
	}
	
	/**
	 * Returns null on cancel; a chosen name rejected by Song.isSongFile gets .bpmdj appended, so a
	 * rejected "party" becomes "party.bpmdj".
	 */
	private static File chooseSaveFile(Node owner, String title) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(title);
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Mix", "*.bpmdj"));
		File file = fileChooser.showSaveDialog(owner.getScene().getWindow());
		if (file == null) {
			return null;
		}
		if (! Song.isSongFile(file)) {
			file = new File(file+".bpmdj");
		}
		return file;
	}

	/**
	 * A public method to let the user import mixes from disk.
	 */
	public static void importMixes(Node owner) {
		FileChooser fileChooser = createMixChooser(S.dialog_importmixes_title);
		List<File> files = fileChooser.showOpenMultipleDialog(owner.getScene().getWindow());
		// A null list means the chooser was cancelled; otherwise all selected files go to the
		// manager in one call.
		if (files == null) {
			// Don't do anything.
			return;
		}

		Song.manager.addFiles(files);
	}

	/**
	 * A public method to let the user select a new mix from disk.
	 */
	public static void openMix(Node owner) {
		FileChooser fileChooser = createMixChooser(S.dialog_openmix_title);
		
		File file = fileChooser.showOpenDialog(owner.getScene().getWindow());
		if (file == null) {
			// Don't do anything.
			return;
		}

		// The chooser offers both .bpmdjs and .bpmdj, but any file failing isSongFile is refused
		// with a popup before the lock is touched.
		if (! Song.isSongFile(file)) {
			new MessagePopup(owner, "Can only open mix files with a proper extension.");
			return;
		}

		// syncName runs with the shared lock released, and timing restarts before any dialog or
		// session change.
		LockHelper.releaseSharedLock();

		String path = Song.getBaseName(file);
		SyncAction action = Song.manager.syncName(path);
		
		LockHelper.startTiming();

		// A result needing action is reported through its string; independently, a non-null
		// resulting mix becomes the open session.
		if (action.requiresAction()) {
			new MessageDialog(owner, action.toString());
		}
		if (action.mix != null) {
			AppContext.mixController.setSession(action.mix);
		}
	}
	
	private static FileChooser createMixChooser(String title) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(title);
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Mix", "*.bpmdjs", "*.bpmdj"));
		return fileChooser;
	}

	@Override
	public boolean visitKey(Object song, FlowGraph graph) {
		// Looks the item up with indexOf; an unknown item returns false, and a known one fills the
		// graph starting at its position.
		int index = mixes.indexOf(song);
		if (index == -1) {
			return false;
		}
		visitRange(index, graph);
		return true;
	}

	@Override
	public void visitRange(int index, FlowGraph graph) {
		// Clamps index into 0..size-1; with 10 mixes, 12 becomes 9 and -3 becomes 0. With no
		// mixes, index ends at -1.
		if (index < 0) {
			index = 0;
		}
		int length = mixes.size();
		if (index >= length) {
			index = length-1;
		}
		graph.setRange(index, length);
		// The graph sets lowerBound and upperBound from the requested range, and each mix in that
		// window is pushed with its position.
		for (int i = graph.lowerBound; i < graph.upperBound; i++) {
			graph.addOrUpdate(mixes.get(i), i);
		}
	}

	private void setMixes(ArrayList list) {
		// Replaces the contents of the existing list rather than the reference, then has the view
		// resync from the item source.
		mixes.clear();
		mixes.addAll(list);
		mixList.syncItemSource();
	}
}
