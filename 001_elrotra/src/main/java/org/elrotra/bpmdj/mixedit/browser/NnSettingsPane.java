/*
 * Builds a closable panel that edits the shared FilterState. It shows one column of controls for
 * each strategy that has visible settings and a choice of how results are combined. When more than
 * one strategy exists, it also shows radio buttons that pick the active strategy. Each control
 * writes straight back into its setting or into the model when the user changes it. Columns are
 * collected in panels while strategies are scanned and are placed in the layout only afterwards,
 * with the column of model.strategy marked active.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.util.ArrayList;
import java.util.LinkedList;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.bpmdj.mixedit.events.worker.BooleanSetting;
import org.elrotra.bpmdj.mixedit.events.worker.DoubleSetting;
import org.elrotra.bpmdj.mixedit.events.worker.IntSetting;
import org.elrotra.bpmdj.mixedit.events.worker.Setting;
import org.elrotra.bpmdj.mixedit.events.worker.Strategy;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.controls2.RangeSlider;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.strings.S;

public class NnSettingsPane extends ClosablePanel {
	private final FilterState model;
	/**
	 * Per-strategy setting columns, filled by addAlgorithmPanel; each column carries its Strategy
	 * under the "panel-object" property so the strategy radios can re-highlight it.
	 */
	private LinkedList panels = new LinkedList<>();

	public NnSettingsPane(MainWindow window) {
		super(window, S.activity_label_nnsettings);
		
		model = SongSelector.sharedState.state;

		// with a single strategy there is no strategy to choose
		if (model.listeners.size()==1) {
			VBox vbox = new VBox(5);

			// Must run before the addAll below, since this is what fills panels.
			addAlgorithmPanels(vbox);
			vbox.getChildren().addAll(panels);
			addCombineOptions(vbox);

			getChildren().add(vbox);
		} else {
			HBox hbox = new HBox(5);

			VBox vboxLeft = new VBox(5);
			// Besides the strategy radios, this call also fills panels, which is why the columns
			// are added to hbox only after it.
			addDistanceOptions(vboxLeft);
			addCombineOptions(vboxLeft);

			hbox.getChildren().addAll(vboxLeft, new Separator(Orientation.VERTICAL));
			hbox.getChildren().addAll(panels);

			getChildren().add(hbox);
		}
	}

	private void addCombineOptions(VBox vboxModel) {
		ToggleGroup group = new ToggleGroup();
		RadioButton radioIgnore = new RadioButton(S.algo_combine_min);
		radioIgnore.setToggleGroup(group);
		RadioButton radioMax = new RadioButton(S.algo_combine_max);
		radioMax.setToggleGroup(group);
		RadioButton radioAvg = new RadioButton(S.algo_combine_avg);
		radioAvg.setToggleGroup(group);
	
		// stepA codes are 0 for min, 1 for max and 2 for average; any other value leaves selected
		// null, so the group starts with nothing chosen.
		RadioButton selected = null;
		switch (model.stepA) {
		case 0:
			selected = radioIgnore;
			break;
		case 2:
			selected = radioAvg;
			break;
		case 1:
			selected = radioMax;
			break;
		}
		
		group.selectToggle(selected);

		group.selectedToggleProperty().addListener((value, o, n) -> {

			// Maps the chosen button back to its code; a cleared selection (n null) matches none
			// and falls through to 0.
			int nr = 0;
			if (n == radioAvg)
				nr = 2;
			if (n == radioMax)
				nr = 1;
			if (n == radioIgnore)
				nr = 0;

			model.setStepA(nr);
		});

		Label legende1 = LabelFactory.createBoldLabel(S.algo_combine_legende);
		vboxModel.getChildren().addAll(legende1, radioIgnore, radioMax, radioAvg);
	}

	private void addAlgorithmPanels(VBox vboxPanels) {
		for (Strategy a : (ArrayList<Strategy>) model.listeners) {
			if (a.items.size() == 0)
				continue;
			VBox vbox = new VBox(5);
			vbox.getProperties().put("panel-object", a);
			// addAlgorithmPanel builds the column itself and adds it to panels.
			addAlgorithmPanel(a);
		}
	}

	/**
	 * Builds one column from the strategy's visible settings and appends it to panels only if at
	 * least one setting was visible, so a strategy with nothing to show gets no column.
	 */
	private void addAlgorithmPanel(Strategy a) {
		if (a.items.size() == 0)
			return;
		VBox vbox = new VBox(5);
		vbox.getProperties().put("panel-object", a);
		boolean atLeastOne = false;
		for (Setting pa : (ArrayList<Setting>) a.items) {
			if (!pa.visible)
				continue;

			Node node = createParameterNode(pa);
			vbox.getChildren().add(node);

			atLeastOne = true;
		}
		// Highlights the column when this strategy is the model's current one; the strategy radios
		// update the highlight later.
		LabelFactory.setActive(vbox, model.strategy == a);

		if (atLeastOne) {
			panels.add(vbox);
		}
	}

	private void addDistanceOptions(VBox vbox) {

		vbox.getChildren().addAll(
				LabelFactory.createBoldLabel(S.legende_algorithm));

		ToggleGroup group = new ToggleGroup();
		String id = "DistanceType";

		// Registered before the radios exist, so radio.setSelected(true) for the current strategy
		// below already fires it once. That call runs setStrategy with the strategy already set
		// and refreshes the highlights of the columns built so far.
		group.selectedToggleProperty().addListener((value, o, n) -> {

			for (Strategy a : (ArrayList<Strategy>) model.listeners) {
				// Strategies are matched by the toString text stored on the radio, so if two
				// strategies share a name, the first one in listeners wins.
				if (a.toString().equals(n.getProperties().get(id))) {
					model.setStrategy(a);
					break;
				}
			}

			// Re-highlights so that only the column whose "panel-object" is the new model.strategy
			// shows as active.
			for (Node n2 : (LinkedList<Node>) panels) {
				LabelFactory.setActive(n2,
						n2.getProperties().get("panel-object") == model.strategy);
			}
		});

		for (Strategy a : (ArrayList<Strategy>) model.listeners) {

			RadioButton radio = new RadioButton(a.toString());
			radio.setToggleGroup(group);
			radio.getProperties().put(id, a.toString());
			radio.setSelected(a == model.strategy);

			vbox.getChildren().add(radio);

			// Builds this strategy's column in the same pass, so panels follow the order of
			// listeners.
			addAlgorithmPanel(a);
		}
	}

	/**
	 * Picks a control by setting type: a DoubleSetting gets a number field or slider, an
	 * IntSetting a radio group over its options, and a BooleanSetting a checkbox; any other type
	 * yields null.
	 */
	private Node createParameterNode(Setting pa) {
		Node node;
		if (pa instanceof DoubleSetting ) {
			node = createNumberNode((DoubleSetting) pa);
		} else if (pa instanceof IntSetting) {
			IntSetting pa2 = (IntSetting)pa;
			Label label = LabelFactory.createLabel();
			label.setText(pa.label);
			VBox vbox = new VBox(5);
			vbox.getChildren().add(label);	
			ToggleGroup group = new ToggleGroup();
			String id = "Nr";
			// One radio per option, indented 20 px. The option's index is stored under "Nr", and
			// the radio whose index equals value starts selected; for example, options [a, b, c]
			// with value 1 select b.
			for (int i = 0 ; i < pa2.options.size() ; i++) {
				String val = (String) pa2.options.get(i);
				RadioButton radio = new RadioButton(val);
				radio.setPadding(new Insets(0, 0, 0, 20));
				radio.setToggleGroup(group);
				radio.getProperties().put(id, i);
				radio.setSelected(i == pa2.value);
				vbox.getChildren().add(radio);
			}
			group.selectedToggleProperty().addListener((value, o, n) -> {
				// Writes the stored index of the chosen radio back as the setting's value.
				pa2.setValue((Integer)n.getProperties().get(id));
			});
			node = vbox;
		} else if (pa instanceof BooleanSetting) {
			node = createBooleanNode((BooleanSetting) pa);
		} else {
			node = null;
		}
		return node;
	}

	private Node createBooleanNode(BooleanSetting pa) {
		CheckBox checkbox = new CheckBox(pa.label);
		checkbox.setSelected(pa.enabled);
		// Updates the setting on every toggle of the checkbox.
		checkbox.setOnAction((event) -> {
			pa.setEnabled(checkbox.isSelected());
		});
		return checkbox;
	}

	private Node createNumberNode(DoubleSetting pa) {
		double min = pa.min;
		double max = pa.max;
		Label label = LabelFactory.createLabel();
		label.setText(pa.label);
		// A NaN min means the setting has no bounds, so a free text field is shown instead of a
		// slider.
		if (Double.isNaN(min)) {
			TextField field = new TextField();
			field.setText("" + pa.value);
			// Parses and stores the value on every text change, not only when editing is finished.
			field.textProperty().addListener((value, o, n) -> {
				double val = Double.parseDouble(n);
				pa.setValue(val);
			});
			HBox layout = new HBox(5);
			layout.getChildren().addAll(label, field);
			layout.setAlignment(Pos.BASELINE_LEFT);
			return layout;
		} else {
			VBox vbox = new VBox(5);
			RangeSlider slider = new RangeSlider(false);
			slider.setRange(min, max);
			slider.setValue(pa.value);
			// The initial label uses the same formatting call that SliderListener applies while
			// dragging.
			slider.setLabel(NumberFormatter.format(2, pa.value, ""));
			// The listener updates the label during a drag and writes the setting only when the
			// drag ends.
			slider.setListener(new SliderListener(this, slider, pa));
			
			vbox.getChildren().addAll(label, slider);
			return vbox;
		}
	}
}
