/*
 * Horizontal status bar with three labels: scan or analysis progress, songs found, and database
 * size. The constructor records itself in the static INSTANCE, fills the database label and wires
 * four scheduled tasks. Log messages feed status text through StatusTextUpdater, and registry
 * changes schedule the database refresh. Both the playback scanner and the active editor trigger
 * updateAnalysisLabel. The task fields are initialized before the constructor body runs, so they
 * are already non-null when registered.
 */
package org.elrotra.bpmdj.mixedit.analysis2;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditor;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.DirectoryScanner;
import org.elrotra.bpmdj.mixedit.strings.StringResources;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Subscriber;

/**
 * A status bar showing the scan, analysis and database state
 */
public class StatusBar extends HBox {

    /** The message moderator this status bar in interested in*/
    Subscriber service;
    Label analysisLabel = new Label();
    Label songsFoundLabel = new Label();
    Label databaseLabel;
    public static StatusBar INSTANCE;

    public StatusBar() {
        super();
        // Each newly built status bar replaces any earlier one in INSTANCE.
        INSTANCE = this;
        // The analysis label starts hidden; updateAnalysisLabel shows it only while scanning or
        // while songs await analysis.
        LabelFactory.setShown(analysisLabel, false);
        analysisLabel.setId("fs_status");
        songsFoundLabel.setId("fs_status");
        databaseLabel = LabelFactory.createLabel();
        updateDatabaseLabel();
        setId("status");
        service = Services.logger.snapshot();
        service.publish(statusListener);
        // Each registry change schedules the refresh task instead of setting the label directly.
        FlaggedItem.registry.addChangeListener(item-> refreshListener.scheduleLocked());

        getChildren().addAll(analysisLabel, songsFoundLabel, databaseLabel);
        Services.playback.addObserver(songCountListener);
        MixEditor.activeEditor.addObserver(analysisCountListener);
        LabelFactory.setShown(songsFoundLabel, false);
    }

    /**
     * Sets the status text of this component
     *
     * @param update The new status to set
     */
    public void setStatus(String update) {
        // The refresh is scheduled even for a null update, and when it runs it rewrites this same
        // label with the song count.
        if (update != null)
            databaseLabel.setText(update);
        refreshListener.scheduleLocked();
    }


    public void showSongsFound(int count) {
        // A negative count hides the label, and zero or more shows it; for example, 3 gives
        // S.songs_found followed by the "songs" text formatted for 3.
        LabelFactory.setShown(songsFoundLabel, count >= 0);
        if (count >= 0) {
            String text = S.songs_found + " " + StringResources.getFormattedText(count, "songs", count);
            songsFoundLabel.setText(text);
        }
    }

    private final ScheduledTask statusListener = new StatusTextUpdater(this);
    private final ScheduledTask refreshListener = new RefreshTask(this);
    private final ScheduledTask songCountListener = new SongsCountUpdater(this);
    private final ScheduledTask analysisCountListener = new AnalysisCountUpdater(this);

    final void updateDatabaseLabel() {
        databaseLabel.setText("Database: " + FlaggedItem.registry.getPrimaryIndex().count() + " songs");
    }

    final void updateAnalysisLabel() {
        DirectoryScanner progress = Services.playback;
        // State 1 takes priority: the label shows the scanned file count, and the pending analysis
        // count is never consulted.
        if (progress.state == 1) {
            LabelFactory.setShown(analysisLabel, true);
            analysisLabel.setText(String.format(S.filescanner_saw, progress.scanned));
            return;
        }
        int count = MixEditor.activeEditor.count();
        // With nothing left to analyze, the label is hidden.
        if (count == 0) {
            LabelFactory.setShown(analysisLabel, false);
            return;
        }
        String pendingAnalysis = StringResources.getFormattedText(count, "songs_to_analyze", count);
        LabelFactory.setShown(analysisLabel, true);
        analysisLabel.setText(pendingAnalysis);
    }
}
