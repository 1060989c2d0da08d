/*
 * Shows every symbol of the loaded program in one table sorted by address. The table is built on
 * the thread that delivers the load event, then handed to the event dispatch thread for display.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SymbolsPanel extends BasePanel {

  public SymbolsPanel(EventBus bus, JFrame frame) {
    super(bus, frame);
  }

  @Subscribe
  public void onReload(LoadingFinishedEvent event) {
    // Reload is delivered off the event dispatch thread; the table is built here and then swapped
    // in on that thread.
    assert !SwingUtilities.isEventDispatchThread();
    Component table = createSymbolTable(program.getSymbolMap());

    JPanel root = new JPanel(new BorderLayout());
    root.add(table, BorderLayout.CENTER);

    SwingUtilities.invokeLater(() -> setContent(root));
  }

  /**
   * Sorts the list returned by the symbol map in place, then builds a five-column table whose rows
   * FunctionRowBuilder supplies.
   */
  private Component createSymbolTable(SymbolTable symbolMap) {
    List<AsmOwner> functions = symbolMap.getSymbols();
    Collections.sort(functions, AsmOwner.ADDRESS_ORDER);

    List<String> columns = FileUtils.listOf("Row", "Address", "Name", "Type", "Origin");
    FunctionRowBuilder rowBuilder = new FunctionRowBuilder(this);

    FunctionTable table = new FunctionTable(this, functions, rowBuilder, columns, "symbol");
    return table.getComponent();
  }
}
