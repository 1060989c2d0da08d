/*
 * Background worker that rebuilds the events panel's table by creating a fresh table and
 * installing it as the panel content.
 */
package obrilia;

import javax.annotation.Nullable;

class EventsRefreshTask extends ThrowingSwingWorker {
    final EventsPanel owner;

    EventsRefreshTask(EventsPanel panel) {
        owner = panel;
    }

    @Nullable
    protected Void refresh() {
        owner.setContent(owner.createEventTable());
        return null;
    }

    @Override
    protected Object runInBackground() {
        return refresh();
    }
}
