package org.elrotra.bpmdj.mixedit.gui.export;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.audio.PlaybackListener;
import org.elrotra.bpmdj.mixedit.audio.export.Exporter;
import org.elrotra.bpmdj.mixedit.audio.export.Mp3Listener;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Exports the mix to a WAV or MP3 file and shows the progress. An MP3 export may hand its frames
 * on to a listener as they are written (the upload). The export thread reports through
 * PlaybackListener: progress in tenths of a percent with the seconds left, onTime when done,
 * onFinish when cancelled, onFailure when the file can't be opened, onException on a write error.
 */
public class ExportPane extends ContentView implements PlaybackListener {

	private final Exporter exporter;
	private final ProgressBar progress = new ProgressBar(0);
	private final Label status = new Label();
	private final Button cancelButton = new Button(S.cancel);

	public ExportPane(MainWindow window, File file, Mp3Listener sink) {
		super(window);
		exporter = new Exporter(AppContext.mixController);
		exporter.prepare(file.getPath());
		exporter.sink = sink;
		progress.setMaxWidth(Double.MAX_VALUE);
		cancelButton.setOnAction(e -> exporter.cancel());
		VBox box = new VBox(5, LabelFactory.createTitle(S.activity_label_export), new Label(file.getPath()),
				progress, status, cancelButton);
		setContentNode(box);
		exporter.addListener(this);
		exporter.start();
	}

	/** Closing the pane cancels an export that still runs. */
	@Override
	protected void onDispose() {
		exporter.removeListener(this);
		exporter.cancel();
	}

	private void show(String text, boolean done) {
		Platform.runLater(() -> {
			status.setText(text);
			if (done) {
				cancelButton.setDisable(true);
			}
		});
	}

	@Override
	public void onSizeChanged(int tenths, int secondsLeft) {
		Platform.runLater(() -> progress.setProgress(tenths / 1000.0));
		if (secondsLeft >= 0) {
			show(S.export_mix_time + " " + NumberFormatter.formatTime(secondsLeft), false);
		}
	}

	@Override
	public void onPosition(long frames) {
	}

	@Override
	public void onTime(long seconds) {
		Platform.runLater(() -> progress.setProgress(1));
		show(S.export_finished + ". " + S.export_took_time + " " + NumberFormatter.formatTime(seconds), true);
	}

	@Override
	public void onFinish() {
		show(S.export_aborted, true);
	}

	@Override
	public void onFailure(String path, long bytes, IOException thrown) {
		show(S.export_disk_too_small + " " + thrown.getLocalizedMessage(), true);
	}

	@Override
	public void onException(IOException ex) {
		show(S.export_could_not_write_stream + " " + ex.getLocalizedMessage(), true);
	}
}
