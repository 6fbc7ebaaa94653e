/*
 * Lets the user compare the delay held by AppContext.latencyProbe with tap statistics kept in a
 * LatencyModel. The text field shows milliseconds, while the probe, renderer and model use frames
 * at 44100 per second, so each path between them converts. Editing the field pushes the new delay
 * everywhere and clears the taps, the tap button feeds probe tap times to the model, and OK
 * commits the model and closes.
 */
package org.elrotra.bpmdj.mixedit.settings;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LatencyModel;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.audio.BlockSource;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;

/**
 * This dialog helps users set the latency compensation
 *
 */
public final class LatencyCalibrationDialog extends ClosablePanel {

	private final LatencyModel latencyModel = new LatencyModel();
	private final Label measuredLabel = new Label();
	private final TextField delayField = new TextField();
	private final Label varianceLabel = new Label();
	private final Label testsLabel = new Label();
	private final Label medianLabel = new Label();
	
	public LatencyCalibrationDialog(MainWindow mainWindow) {
		super(mainWindow, S.activity_latency_calibration);

		// stop playback when the dialog is hidden
		popup.setOnHidden((q -> {
			AppContext.monitorPlayer.setSource((BlockSource) null);
		}));
		
		ObservableList<Node> nodes = this.getChildren();
		Label hardwareLabel = new Label(S.latency_hardware);
		Label hwReportedLabelField = new Label(S.latency_hw_reported);
		Label hwWantedLabelField = new Label(S.latency_hw_wanted);
		Label measuredLabelField = new Label(S.latency_measured);
		Label medianLabelField = new Label(S.latency_median);
		Label varianceLabelField = new Label(S.latency_variance);
		Label tapEveryBarLabel = new Label(S.latency_tap_every_bar);
		Label testsLabelField = new Label(S.latency_tests);
		Button tapButton = new Button(S.latency_tap);
		Button resetButton = new Button(S.latency_reset);
		Button okButton = new Button(S.ok);
		nodes.addAll(
				hardwareLabel,
				tripleRow(hwReportedLabelField, measuredLabel, createUnitLabel()),
				tripleRow(hwWantedLabelField,delayField,createUnitLabel()),
				measuredLabelField,
				tripleRow(medianLabelField,medianLabel,createUnitLabel()),
				tripleRow(varianceLabelField,this.varianceLabel,createUnitLabel()),
				pairRow(testsLabelField,this.testsLabel),
				tapEveryBarLabel,
				tripleRow(tapButton,resetButton,okButton)
				);

		// init the fields using model data
		showDelay(AppContext.latencyProbe.delay());
		this.latencyModel.init();
		this.medianLabel.setText(latencyModel.medianText());
		refreshMeasurement();
		// Attached only after the field got its initial text, so that filling it does not call
		// applyDelay and clear the model. Unparsable text, including an empty field, counts as 0,
		// and values above 3000 ms are capped. Milliseconds become frames: 100 ms gives
		// 100*44100/1000 = 4410.
		delayField.textProperty().addListener((p,o,n) -> {
			long value = 0;
			try {
				value = Integer.parseInt(n);
			} catch (NumberFormatException e) {
			}
			if (value > 3000) {
				value = 3000;
			}
			applyDelay((int)(value * 44100 / 1000));
		});
		tapButton.setOnAction(q -> {
			// Each tap records the probe's current tap time, and all three statistics labels are
			// redone afterwards.
			long time = AppContext.latencyProbe.tapTime();
			this.latencyModel.addTap(time);
			refreshLabels();
		});
		resetButton.setOnAction(q -> this.reset());
		// The model is committed only here; the hidden handler just stops playback.
		okButton.setOnAction(q -> {
			this.latencyModel.commit();
			close();
		});
	}
	private Node pairRow(Node x, Node y) {
		HBox result = new HBox(5);
		result.getChildren().addAll(x,y);
		return result;
	}
	private Node tripleRow(Node x, Node y, Node z) {
		HBox result = new HBox(5);
		result.getChildren().addAll(x,y,z);
		return result;
	}
	private Label createUnitLabel() {
		Label result = new Label("msecs");
		return result;
	}
	private void refreshLabels() {
		this.varianceLabel.setText(latencyModel.varianceText());
		this.medianLabel.setText(latencyModel.medianText());
		this.testsLabel.setText(this.latencyModel.testsText());
	}
	protected void reset() {
		this.latencyModel.clear();
		refreshLabels();
	}
	/**
	 * Reverses the listener's conversion and truncates: 4410 frames shows 100. A delay of 0 shows
	 * an empty field, which the listener reads back as 0.
	 */
	private void showDelay(int delay) {
		if (delay == 0) {
			this.delayField.setText("");
		} else {
			this.delayField.setText(""+ ((long)delay * 1000 / 44100));
		}
	}
	/**
	 * Same conversion as showDelay, but 0 or below shows a placeholder; the long cast keeps delay
	 * * 1000 from overflowing int. The frame delay is also handed to the model.
	 */
	private void refreshMeasurement() {
		int delay = AppContext.latencyProbe.delay();
		String text = "---";
		if (delay > 0) {
			text = "" + (((long)delay * 1000) / 44100);
		}
		this.measuredLabel.setText(text);
		this.latencyModel.setDelay(delay);
	}
	/**
	 * The probe is set first so refreshMeasurement reads the new value. The renderer then gets the
	 * same frame count, and reset drops the taps taken under the old delay.
	 */
	protected void applyDelay(int delay) {
		AppContext.latencyProbe.setDelay(delay);
		refreshMeasurement();
		AppContext.renderer.applyDelay(delay);
		this.reset();
	}
}
