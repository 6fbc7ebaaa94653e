/*
 * A settings view that edits the mix controller held in AppContext. It has a manual tempo field, a
 * maximum change field, two percentage sliders and four stretch quality radio buttons. refresh
 * copies the controller's values into the controls. The text fields are applied when they lose
 * focus, or just before a slider drag starts through applyInputs. Radio selection and slider moves
 * write to the controller at once.
 */
package org.elrotra.bpmdj.mixedit.tempo;

import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.controls2.RangeSlider;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;

/**
 * A content view with the mix settings: tempo, maximum change, cue strength, final change and stretch quality.
 */
public class MixSettingsPane extends ContentView {

	/**
	 * The radio buttons are assigned in the constructor before refresh runs, because refresh
	 * selects among them.
	 */
	private final TextField tempoField = new TextField();
	private final TextField maxChangeField = new TextField();
	private final RangeSlider cueStrengthSlider = new RangeSlider(false);
	private final RangeSlider finalChangeSlider = new RangeSlider(false);
	private final ToggleGroup qualityGroup = new ToggleGroup();
	private final RadioButton fastRadio;
	private final RadioButton farrowRadio;
	private final RadioButton zathrasRadio1;
	private final RadioButton zathrasRadio2;
	
	@Override
	public void refresh() {
		// The sliders hold whole percentages. A tempo range of 0.257 becomes 25, since the cast
		// truncates.
		this.cueStrengthSlider.setValue((long) (AppContext.mixController.getTempoRange() *100));
		updateCueLabel();
		this.finalChangeSlider.setValue((long) (AppContext.mixController.getTempoOffset() * 100));
		updateFinalLabel();
		updateTempoField();
		// The max change field shows the session tempo rounded to an integer, so 2.6 is shown as
		// 3.
		int maxChange = (int) Math.round(AppContext.mixController.getSessionTempo());
		this.maxChangeField.setText(maxChange + "");
		// Stretch values 1 to 4 select the matching button. Any other value falls back to the fast
		// option.
		switch (AppContext.mixController.getStretch()) {
			case 1:
				this.qualityGroup.selectToggle(fastRadio);
				break;
			case 2:
				this.qualityGroup.selectToggle(farrowRadio);
				break;
			case 3:
				this.qualityGroup.selectToggle(zathrasRadio1);
				break;
			case 4:
				this.qualityGroup.selectToggle(zathrasRadio2);
				break;
			default:
				this.qualityGroup.selectToggle(fastRadio);
				break;
		}
	}
	
	public MixSettingsPane(MainWindow master) {
		super(master);
		final Label maxSpeedLbl = LabelFactory.createLabel(S.dialog_max_speed);
		final Label tempoLbl = LabelFactory.createLabel(S.dialog_manual_tempo);
		final Label bpmLbl = LabelFactory.createLabel(S.bpm);
		final Label maxChangeLbl = LabelFactory.createLabel(S.max_change);
		final Label finalTempoLbl = LabelFactory.createLabel(S.dialog_final_change);
		final Label cueStrengthLbl = LabelFactory.createLabel(S.dialog_cue_strength);

		final VBox tempoBox = new VBox(5);
		tempoBox.getChildren().add( LabelFactory.createTitle(S.dialog_stream_tempo_title) );
		final HBox tempoBoxInternal = new HBox( 5 );
		tempoBox.getChildren().add( tempoBoxInternal );
		// tempoBox becomes this view's content, and the remaining controls are nested inside it
		// below.
		setContentNode(tempoBox);
		final VBox sizedTempoBox = new VBox( 5 );
		ObservableList<Node> ch = sizedTempoBox.getChildren();
		ch.add(tempoLbl);
		ch.add(row(tempoField, bpmLbl));
		ch.add(maxSpeedLbl);
		ch.add(row(maxChangeField, maxChangeLbl));

		//cue strength
		cueStrengthSlider.setRange(-100, 100);
		cueStrengthSlider.setListener( new CueStrengthListener(this) );
		ch.add(cueStrengthLbl);
		ch.add(cueStrengthSlider );
		
		finalChangeSlider.setRange(75, 133);
		finalChangeSlider.setListener( new FinalChangeListener(this) );
		ch.add( finalTempoLbl );
		ch.add( finalChangeSlider );
		

		// Edits are applied only when focus leaves the field, not on each keystroke.
		this.tempoField.focusedProperty().addListener((o, oldVal, newVal) -> {
			// on focus lost
			if (!newVal) {
				applyTempo();
			}
		});

		this.maxChangeField.focusedProperty().addListener((o, oldVal, newVal) -> {
			if (!newVal) {
				applyMaxChange();
			}
		});
		
		final VBox qualityBox = new VBox( 5 );
		final Label qualityLbl = LabelFactory.createLabel(S.dialog_speed_changes);
		fastRadio = new RadioButton(S.quality_fast);
		fastRadio.setToggleGroup(qualityGroup);
		farrowRadio = new RadioButton(S.quality_farrow);

		farrowRadio.setToggleGroup(qualityGroup);

		String zathru = S.quality_zathras_1;
		String zathru2 = S.quality_zathras_2;
		// When Zathras is unavailable, only the button text is marked. The buttons stay
		// selectable.
		if ( ! AppContext.zathrasAvailable ) {
			zathru += " (" + S.zathras_disabled + ")";
			zathru2 += " (" + S.zathras_disabled + ")";
		}
		zathrasRadio1 = new RadioButton(zathru);
		zathrasRadio1.setToggleGroup(qualityGroup);

		zathrasRadio2 = new RadioButton(zathru2);
		zathrasRadio2.setToggleGroup(qualityGroup);

		// Maps the selected button to a stretch quality from 1 to 4. A null selection also falls
		// to 1. Because selectToggle in refresh changes this property, refresh can also trigger
		// setStretchAction.
		qualityGroup.selectedToggleProperty().addListener((o, oldVal, newVal) -> {
			if ( newVal == zathrasRadio1 ) {
				setQuality(3);
			} else if ( newVal == zathrasRadio2 ) {
				setQuality(4);
			} else if ( newVal == farrowRadio ) {
				setQuality(2);
			} else {
				setQuality(1);
			}
		});
		ObservableList<Node> qualityNodes = qualityBox.getChildren();
		qualityNodes.addAll(qualityLbl, fastRadio, farrowRadio, zathrasRadio1, zathrasRadio2 );

		ObservableList<Node> tempoNodes = tempoBoxInternal.getChildren();
		tempoNodes.addAll(sizedTempoBox, new Separator( Orientation.VERTICAL ), qualityBox );
		
		// refresh runs last, once every control it touches exists and the quality listener is
		// attached.
		refresh();
	}

	/**
	 * Commits both text fields so typed but unapplied values are not lost when a slider action
	 * starts recording.
	 */
	void applyInputs() {
		this.applyTempo();
		this.applyMaxChange();
	}
	
	private void setQuality(int rendering) {
		AppContext.mixController.setStretchAction(rendering);
	}
	
	final void updateCueLabel() {
		// The sign is added only for positive values. A range of 0.25 gives "+25 %", -0.1 gives
		// "-10 %" and 0 gives "0 %".
		int cue = (int) (AppContext.mixController.getTempoRange() *100);
		String cueStr;
		if (cue > 0) {
			cueStr = "+" + cue;
		} else {
			cueStr = "" + cue;
		}
		this.cueStrengthSlider.setLabel("" + cueStr + " %");
	}
	
	final void updateFinalLabel() {
		// Truncates toward zero, so an offset of 1.079 is shown as "107 %".
		int value = (int) (AppContext.mixController.getTempoOffset() * 100);
		this.finalChangeSlider.setLabel("" + value + " %");
	}

	private Node row(final Node a, final Node b) {
		final HBox box = new HBox(5);
		box.getChildren().addAll(a, b);
		return box;
	}

	private void updateTempoField() {
		// In automatic mode the field shows "[Auto]". A stored tempo outside 45 to 240 is
		// displayed as 136 instead of its real value.
		if (AppContext.mixController.usesTempo) {
			this.tempoField.setText("[Auto]");
		} else if (AppContext.mixController.tempo < 45.0f || AppContext.mixController.tempo > 240.0f) {
			this.tempoField.setText("136");
		} else {
			this.tempoField.setText("" + AppContext.mixController.tempo);
		}
	}

	private void applyTempo() {
		String tempoStr = tempoField.getText();
		// A parsed value is clamped to 45 to 240, so "300" becomes 240. Text that cannot be parsed
		// turns on automatic mode with tempo 136.
		float tempo = 136;
		// an unparsable entry switches to automatic tempo
		boolean autoTempo;
		try {
			tempo = Float.parseFloat(tempoStr);
			if (tempo < 45.0f) {
				tempo = 45.0f;
			}
			if (tempo > 240.0f) {
				tempo = 240.0f;
			}
			autoTempo = false;
		} catch (NumberFormatException ex) {
			autoTempo = true;
		}

		MixController session = AppContext.mixController;
		// The controller is called only when the tempo or the mode actually differs, which avoids
		// recording an action for an unchanged field.
		if (tempo != session.tempo || autoTempo != session.usesTempo) {
			session.setTempoAction( autoTempo, tempo );
			updateTempoField();
		}
	}

	private void applyMaxChange() {
		double value;
		try {
			value = Double.parseDouble(maxChangeField.getText());
		} catch (NumberFormatException ex) {
			// Text that cannot be parsed is treated as 0.1.
			value = 0.1;
		}
		MixController session = AppContext.mixController;
		// The new value is compared with getSessionTempo, the same getter refresh uses to fill
		// this field, and is applied only if it differs.
		if (session.getSessionTempo() != value) {
			session.setTempoRangeAction( value );
		}
	}
	
}
