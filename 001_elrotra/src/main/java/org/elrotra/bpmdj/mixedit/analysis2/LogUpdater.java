package org.elrotra.bpmdj.mixedit.analysis2;

import org.elrotra.events.ScheduledTask;

/**
 * Moves pending log lines from the panel's subscriber into its list and keeps the newest line in
 * view.
 */
class LogUpdater extends ScheduledTask {
    final AnalysisPanel owner;

    LogUpdater(AnalysisPanel in) {
        super();
        this.owner = in;
    }


    /**
     * Adds the given text to the list
     * @param text The text to add to the list
     */
    void addItem(final String text)
    {
        owner.items.add(text);
    }

    @Override
    public void execute() {
        String text;
        // Drains every queued line in one run, stopping at the first null, so a burst of messages
        // costs a single scroll.
        while((text=(String)owner.service.poll())!=null)
            addItem(text);
        // With an empty list this scrolls to index -1.
        owner.listView.scrollTo(owner.items.size()-1);
    }
}
