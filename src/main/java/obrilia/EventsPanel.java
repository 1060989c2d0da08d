/*
 * Keeps a growing list of TimestampedName events received on the event bus and shows them in a
 * clickable table with Row, Date, Type and Message columns. Each event is appended to the list and
 * the table is told a row was added. When a program closes, a background task rebuilds the table.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class EventsPanel extends BasePanel {
    private final List events = new ArrayList();
    private FilterTablePanel table;

    public EventsPanel(EventBus bus, JFrame frame) {
        super(bus, frame);
        setContent(createEventTable());
    }

    @Override
    public void onProgramClosed(ProgramClosedEvent event) {
        super.onProgramClosed(event);
        (new EventsRefreshTask(this)).execute();
    }

    final Component createEventTable() {
        // The assertion requires callers to be off the Swing event thread.
        assert !SwingUtilities.isEventDispatchThread();

        EventRowMapper mapper = new EventRowMapper(this);
        table = new RowClickTable(this, events, mapper,
                FileUtils.listOf("Row", "Date", "Type", "Message"), "event");
        return table.getComponent();
    }

    @Subscribe
    public void onEventAdded(TimestampedName event) {
        // Appends to the list the table was built from, then signals the table to add a row.
        events.add(event);
        table.addRow();
    }
}
