package org.elrotra.bpmdj.mixedit.analysis2;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Subscriber;

/**
 * GUI element for reporting analysis
 */
public class AnalysisPanel extends ContentView {
    /** The message moderator we're listening to */
    Subscriber service;
    /** gui element in the application that lists the received log lines */
    ListView listView;
    /** The items in the list view*/
    ObservableList items;

    /**
     * Handed to the log subscriber on each activation and retracted on deactivation, so one
     * instance serves every activate/deactivate cycle.
     */
    private final ScheduledTask listener = new LogUpdater(this);

    public AnalysisPanel(MainWindow m) {
        super(m);

        VBox v = new VBox();
        /** create list */
        items = FXCollections.observableArrayList();
        listView = new ListView();
        listView.setItems(items);
        // A large preferred height lets the list take up the remaining vertical space of the box
        // instead of its small default size.
        listView.setPrefHeight(2048);
        /** create layout */
        v.getChildren().addAll(
                LabelFactory.createLabel(S.activity_label_analysis), listView
        );
        setContentNode(v);
    }

    @Override
    protected void onShow() {
        // A fresh subscriber is taken on every activation; LogUpdater polls whichever subscriber
        // is current, so this must be set before the listener is published.
        service = Services.logger.snapshot();
        service.publish(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Retracts from the subscriber taken in activate; calling deactivate before any activate
        // would hit a null service.
        service.retract(listener);
    }
}
