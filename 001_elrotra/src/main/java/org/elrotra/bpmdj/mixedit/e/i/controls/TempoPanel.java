/*
 * A panel for measuring and setting a clip's tempo, which is held as a sample count and shown as
 * BPM by passing a quarter of that count to AudioMath.tempoFromPeriod at 44100 Hz. attach binds
 * the clip and the current timeline node, then resets. Each Tap press records a position relative
 * to the clip, and from the second tap on, computeTempo turns the average spacing into a measured
 * sample count. OK fits that count to the clip through applyTempo, Reset drops the measurement,
 * and halve and double stretch the clip directly. The tap fields and measuredTempo are the state
 * these steps share.
 */
package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimelineNode;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playlist.action.StretchTempoAction;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.tempo.slider.TempoSlider;

public class TempoPanel extends ContentView {

	private Clip song;

	private float tapEnd;
	private float tapStart;
	private int tapCount = 0;

	Label nativeTempoLabel = LabelFactory.createLabel();
	Label actualTempoLabel = LabelFactory.createLabel();

	final Button tapButton = new Button("Tap");
	final Button okButton = new Button("OK");
	final Button resetButton = new Button("Reset");
	final Button halveButton = new Button("/2");
	final Button doubleButton = new Button("*2");

	final TempoSlider bpmSlider = new TempoSlider(null, this);
	TimelineNode audioClip;
	/**
	 * The clip's sample count, captured at the first tap; computeTempo scales the tap fractions by
	 * it.
	 */
	private int originalTempo;
	/**
	 * The measured sample count, or -1 until a second tap gives a usable result; applyTempo does
	 * nothing at -1.
	 */
	private int measuredTempo;

	@Override
	protected void onDispose() {
		mainWindow.stopAll();
	}

	public TempoPanel(MainWindow panel) {
		super(panel);

		tapButton.setTooltip(new Tooltip(S.tooltip_tap));
		bpmSlider.setTooltip(S.tooltip_bpm_slant);
		Label chooserLabel = LabelFactory.createLabel(S.activity_label_song_tempo);

		HBox tapRow = new HBox(tapButton, resetButton, bpmSlider, okButton);
		HBox doubleRow = new HBox(halveButton, doubleButton);
		tapRow.setSpacing(5);
		tapRow.setFillHeight(true);
		tapButton.setPrefHeight(40);
		resetButton.setPrefHeight(40);
		okButton.setPrefHeight(40);
		tapButton.setMaxHeight(Double.MAX_VALUE);
		resetButton.setMaxHeight(Double.MAX_VALUE);
		okButton.setMaxHeight(Double.MAX_VALUE);

		VBox rows = new VBox(chooserLabel, nativeTempoLabel, tapRow, new Separator(Orientation.HORIZONTAL),
				actualTempoLabel, doubleRow);
		rows.setSpacing(5);
		setContentNode(rows);

		tapButton.setOnAction(e -> {
			long time = AppContext.monitorPlayer.getPosition();
			// The node is replaced by the one found at the player's position, so each tap seeks
			// from the previous result. Taps on a node without a source or on a crossfade are
			// ignored.
			audioClip = audioClip.seek(time);
			if (audioClip.source == null)
				return;
			if (audioClip.source.isCrossfade()) {
				return;
			}

			Clip clip = (Clip) audioClip.source;
			/*
			 * we calculate the relative position in the song
			 */
			float tap = (float) audioClip.firstStats.startIndex / clip.getSampleCount();

			// Because of the post-increment, the first tap only records tapEnd and enters
			// measuring mode; every later tap sets tapStart and recomputes.
			if (tapCount++ == 0) {
				originalTempo = song.getSampleCount();
				measuredTempo = -1;
				tapEnd = tap;
				setTapEnabled(false);

				updateLabels();
			} else {
				tapStart = tap;
				computeTempo();
			}

		});

		doubleButton.setOnAction(e -> {
			StretchTempoAction.stretch(this.song, 2.0, S.action_double_actual_tempo);
			updateLabels();
		});

		halveButton.setOnAction(e -> {
			StretchTempoAction.stretch(this.song, 0.5, S.action_halve_actual_tempo);
			updateLabels();
		});

		resetButton.setOnAction(e -> reset());
		okButton.setOnAction(e -> applyTempo());
	}

	private void computeTempo() {
		float delta = tapStart - tapEnd;
		// Averages over tapCount - 1 intervals: with the first tap at 0.10 and the third at 0.14,
		// delta is 0.02, so an original count of 1000000 measures 20000.
		delta = delta / (tapCount - 1);
		measuredTempo = (int) (originalTempo * delta);
		// A result below minIndex is multiplied by 4 once. If it is still below minIndex, the
		// sequence restarts with this tap as the new first tap.
		if (measuredTempo < AppContext.minIndex)
			measuredTempo *= 4;
		if (measuredTempo < AppContext.minIndex) {
			/* reset */
			reset();
			tapEnd = tapStart;
			tapCount = 1;
			measuredTempo = -1;
			setTapEnabled(false);
			updateLabels();
			return;
		}

		// A result above maxIndex is divided by 4 until it is no longer above maxIndex.
		while (measuredTempo > AppContext.maxIndex)
			measuredTempo /= 4;

		updateLabels();
	}

	private void updateLabels() {
		String actualTempo;
		String nativeTempo;
		if (this.song == null) {
			actualTempo = "---";
			nativeTempo = "---";
			this.doubleButton.setDisable(true);
			this.halveButton.setDisable(true);
		} else {
			int tempo = this.song.getSampleCount();
			// Halve is disabled when doubling the sample count would pass maxIndex. Double is
			// disabled when halving the count would fall below minIndex.
			this.halveButton.setDisable(tempo * 2 > AppContext.maxIndex);
			this.doubleButton.setDisable(tempo / 2 < AppContext.minIndex);
			actualTempo = NumberFormatter.format(AudioMath.tempoFromPeriod(tempo / 4f, 44100f)) + " BPM";
			nativeTempo = song.source.getPositions();
		}
		actualTempoLabel.setText(String.format(S.label_actual_tempo, actualTempo));

		// Before any tap the upper label shows the source's positions. After one tap it shows
		// "started", and from the second tap on it shows the measured BPM.
		if (tapCount == 0) {
			nativeTempoLabel.setText(String.format(S.label_native_tempo, nativeTempo));
		} else if (tapCount == 1) {
			nativeTempoLabel.setText(String.format(S.label_measured_tempo, "started"));
		} else {
			nativeTempoLabel.setText(
					String.format(S.label_measured_tempo, NumberFormatter.format(AudioMath.tempoFromPeriod(measuredTempo / 4f, 44100f)) + " BPM"));
		}
	}

	private void applyTempo() {
		if (measuredTempo == -1)
			return;

		int sampleCount = measuredTempo;
		/*
		 * For the sampleCount find the nearest set of frames
		 */
		int offset = this.song.getStart(false);
		// The measured count is adjusted against the clip's start offset by
		// AudioMath.nearestRatio, then written with setStartValue before the length is fitted.
		sampleCount = AudioMath.nearestRatio(offset, sampleCount);
		this.song.setStartValue(sampleCount);
		double ratio = AudioMath.nearestPowerOfTwoRatio(sampleCount, this.song.getLength());

		// The new length is the adjusted count scaled by the power-of-two ratio that AudioMath
		// gives against the current length. It is set and recorded only when it differs from that
		// length.
		int finalSampleCount = (int) (ratio * sampleCount);

		if (finalSampleCount != this.song.getLength()) {
			/* set the new tempo */
			setSongTempo(this.song, finalSampleCount);
		}

		reset();
	}

	private void setSongTempo(Clip song, int newTemp) {
		TrackAction action = TrackAction.create(song,
				String.format(S.action_song_set_tempo, song.source.getTitle()));
		song.setLength(newTemp);
		action.endRecording();
	}

	public void attach(MovingButtons state, Clip song) {
		this.bpmSlider.deck = song;
		this.song = song;
		this.audioClip = AppContext.cursor.current;
		reset();
	}

	private void reset() {
		this.tapCount = 0;
		this.setTapEnabled(true);
		updateLabels();
	}

	/**
	 * Enabled means idle, with the slider usable and Reset and OK disabled; during a tap sequence
	 * this is reversed.
	 */
	private void setTapEnabled(boolean enabled) {
		this.bpmSlider.setDisable(!enabled);
		this.resetButton.setDisable(enabled);
		this.okButton.setDisable(enabled);
	}

	public void refreshLabels() {
		updateLabels();
	}
}
