/*
 * Lists the opened program's call constraints in a filterable table. When loading finishes, the
 * handler picks the CallConstraint entries out of the program's functions and builds the table on
 * the posting thread. It then hands the table to the event dispatch thread for display, and
 * CallRowBuilder asks this panel for each cell's address and function-name text.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CallReferencesPanel extends BasePanel {
  /**
   * Written by onReload before createCallTable reads it as the table's rows.
   */
  private List<CallConstraint> callReferences;

  public CallReferencesPanel(EventBus bus, JFrame frame) {
    super(bus, frame);
  }

  @Subscribe
  public void onReload(LoadingFinishedEvent event) {
    assert !SwingUtilities.isEventDispatchThread();
    callReferences = filterCallReferences(program.getFunctions());
    Component table = createCallTable();

    JPanel root = new JPanel(new BorderLayout());
    root.add(table, BorderLayout.CENTER);

    SwingUtilities.invokeLater(() -> setContent(root));
  }

  /**
   * Keeps only the CallConstraint instances, in their original order; an input without any gives
   * an empty table.
   */
  private List<CallConstraint> filterCallReferences(List<Constraint> functions) {
    List<CallConstraint> callReferences = new ArrayList<CallConstraint>();
    for (Constraint constraint : functions) {
      if (constraint instanceof CallConstraint) {
        CallConstraint call = (CallConstraint) constraint;
        callReferences.add(call);
      }
    }
    return callReferences;
  }

  private Component createCallTable() {
    List<String> columns = FileUtils.listOf(
            "Row", "Calling function address", "Calling function name",
            "Called function address", "Called function name");

    CallRowBuilder rowBuilder = new CallRowBuilder(this);

    CallReferenceTable table = new CallReferenceTable(this, callReferences, rowBuilder, columns, "call reference");
    return table.getComponent();
  }

  String fromAddress(CallConstraint entry) {
    return entry.getResult().getAddress().toString();
  }

  /**
   * Names the function symbol found at the result address, or returns an empty string when there
   * is none; toFunctionName does the same for the call address.
   */
  final String fromFunctionName(CallConstraint entry) {
    AsmOwner result = findFunction(entry.getResult().getAddress());
    if (result != null) return result.getName();
    return "";
  }

  final String toAddress(CallConstraint entry) {
    return entry.getCall().getAddress().toString();
  }

  final String toFunctionName(CallConstraint entry) {
    AsmOwner call = findFunction(entry.getCall().getAddress());
    if (call != null) return call.getName();
    return "";
  }

  /**
   * Asks the symbol map for a FUNCTION-kind symbol at this address; both callers turn null into an
   * empty cell.
   */
  @Nullable
  private AsmOwner findFunction(Address address) {
    return program.getSymbolMap().findSymbol(address, SymbolKind.FUNCTION);
  }
}
