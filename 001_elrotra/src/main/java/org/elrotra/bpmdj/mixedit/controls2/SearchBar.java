/*
 * Search row with a text field that grows to fill the row and a clear icon beside it. Listeners
 * added through addTextListener see every text change, including a clear.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.elrotra.bpmdj.mixedit.controls.ClearSearchIcon;

public class SearchBar extends HBox {
	final TextField textField = new TextField();

	public SearchBar() {
		textField.setText("");
		ClearSearchIcon clearIcon = new ClearSearchIcon();
		clearIcon.setOnMousePressed((e) -> {
			// Setting the text to empty fires the text listeners, so a clear acts like typing an
			// empty search.
			textField.setText("");
		});
		HBox.setHgrow(textField, Priority.ALWAYS);
		getChildren().addAll(textField, clearIcon);
		setAlignment(Pos.BASELINE_LEFT);
		setId("search-line");
		HBox.setHgrow(this, Priority.ALWAYS);
	}

	public void setText(String text) {
		this.textField.setText(text);
	}

	public void addTextListener(ChangeListener< String> listener) {
		this.textField.textProperty().addListener(listener);
	}
	
	public String getText(){
		return this.textField.getText();
	}

}
