package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a table of a copy of the section list, so later changes to the table do not affect the
 * program.
 */
public class SectionsPanel extends BasePanel {
    private FilterTablePanel table;
    private List sections;

    public SectionsPanel(EventBus bus, JFrame frame) {
        super(bus, frame);
    }

    @Subscribe
    public void onProgramLoaded(LoadingFinishedEvent event) {
        // Runs off the Swing thread; the table is built and attached on the Swing thread.
        assert !SwingUtilities.isEventDispatchThread();

        sections = new ArrayList<>(program.getSymbolTable().getSections());
        SwingUtilities.invokeLater(() -> {
            SectionRowMapper mapper = new SectionRowMapper(this);
            table = new SectionTable(this, sections, mapper,
                    FileUtils.listOf("Row", "Address", "Size", "Name", "Type",
                            "read-only"), "section");
            setContent(table.getComponent());
        });
    }
}
