/*
 * Lists every global access constraint in the loaded program as a clickable table. On loading, it
 * filters the program's constraint list down to AccessConstraint entries, builds the table and
 * hands a wrapping panel to the Swing thread to install. The row mapper calls back into the
 * getters here, which resolve function and global symbols through the program's symbol map.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ReferencesPanel extends BasePanel {
    private List references;

    public ReferencesPanel(EventBus bus, JFrame frame) {
        super(bus, frame);
    }

    @Subscribe
    public void onProgramLoaded(LoadingFinishedEvent event) {
        // Runs off the Swing thread; the table is attached on the Swing thread.
        assert !SwingUtilities.isEventDispatchThread();

        // references must be set before createReferencePanel runs, because that method hands this
        // field to the table.
        references = filterReferences(program.getFunctions());
        Component table = createReferencePanel();
        JPanel content = new JPanel(new BorderLayout());
        // Only the setContent call is deferred to the Swing thread; the table itself is built on
        // the loading thread.
        content.add(table, "Center");
        SwingUtilities.invokeLater(() -> setContent(content));
    }

    /**
     * Keeps only AccessConstraint items, in input order; the method returns when the iterator runs
     * out, so an empty input gives an empty list.
     */
    private List filterReferences(List constraints) {
        List result = new ArrayList();
        Iterator iterator = constraints.iterator();

        while (true) {
            Constraint constraint;
            // The inner loop skips other constraint types until it finds an AccessConstraint or
            // runs out of items.
            do {
                if (!iterator.hasNext()) {
                    return result;
                }

                constraint = (Constraint) iterator.next();
            }
            while (!(constraint instanceof AccessConstraint));

            result.add((AccessConstraint) constraint);
        }
    }

    private Component createReferencePanel() {
        ReferenceRowMapper mapper = new ReferenceRowMapper(this);
        return (new ReferenceTable(this, references, mapper,
                FileUtils.listOf("Row", "Function address", "Function name",
                        "Global address", "Global name", "Global access type"),
                "global access reference")).getComponent();
    }

    String getGlobalAddress(AccessConstraint reference) {
        return reference.getAccess().getVariable().toString();
    }

    final String getGlobalName(AccessConstraint reference) {
        Address address = reference.getAccess().getVariable();
        AsmOwner symbol = program.getSymbolMap().findSymbol(address, SymbolKind.GLOBAL);
        // An address with no global symbol gives an empty name.
        return symbol == null ? "" : symbol.getName();
    }

    final String getAccessType(AccessConstraint reference) {
        return reference.getAccess().getValue().toString();
    }

    /**
     * Reports the address of the function symbol that findSymbol returns for the access site, not
     * the site address itself.
     */
    final String getFunctionAddress(AccessConstraint reference) {
        return findFunctionSymbol(reference.getSite().getAddress()).getAddress().toString();
    }

    final String getFunctionName(AccessConstraint reference) {
        return findFunctionSymbol(reference.getSite().getAddress()).getName();
    }

    /**
     * Both function getters resolve the access site through this lookup with the FUNCTION kind.
     */
    private AsmOwner findFunctionSymbol(Address address) {
        return program.getSymbolMap().findSymbol(address, SymbolKind.FUNCTION);
    }
}
