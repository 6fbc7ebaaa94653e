/*
 * Shows a file path as a row of clickable labels, one per ancestor directory, each label moving
 * the FileBrowser to its directory. setPath clears and rebuilds the row on every call.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.io.File;
import java.util.LinkedList;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class PathBar extends HBox {
	/**
	 * Must be assigned before any label is clicked, since clicks call its changeDirectory.
	 */
	FileBrowser navigator;

	PathBar() {
		getStyleClass().add("path");
		setAlignment(Pos.BASELINE_LEFT);
	}

	void setPath(String path) {
		File leaf = new File(path);
		LinkedList ancestry = buildAncestry(leaf);

		ObservableList children = getChildren();
		children.clear();

		String previousPrefix = "";
		File previousAncestor = null;

		for (File ancestor : (LinkedList<File>) ancestry) {
			String fullPath = ancestor.getPath();
			// Each label shows only the part of the path that this ancestor adds; for example,
			// /home/user/x gives "/", "home", "/user" and "/x".
			String displayName = fullPath.substring(previousPrefix.length());
			previousPrefix = fullPath;

			Node pathElement = createPathElement(displayName,
					ancestor == leaf ? previousAncestor : ancestor);
			children.add(pathElement);
			previousAncestor = ancestor;
		}

		// The growing spacer keeps the labels packed at the left.
		Region spacer = new Region();
		children.add(spacer);
		setHgrow(spacer, Priority.ALWAYS);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private LinkedList buildAncestry(File child) {
		LinkedList ancestry = new LinkedList<>();

		// Adds each parent at the front, so the list runs from the root down to the child.
		while (child != null) {
			ancestry.addFirst(child);
			child = child.getParentFile();
		}

		return ancestry;
	}

	private Node createPathElement(String displayName, File targetAncestor) {
		Label label = new Label(displayName);
		label.getStyleClass().setAll("path-element");
		label.setAlignment(Pos.BASELINE_LEFT);

		label.setOnMouseClicked((mouse) -> {
			if (targetAncestor != null) {
				navigator.changeDirectory(targetAncestor);
			}
		});

		return label;
	}
}
