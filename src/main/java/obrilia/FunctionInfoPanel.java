package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FunctionInfoPanel extends BasePanel {
  /**
   * Null until the first GuiTarget arrives, and refresh then shows a placeholder; a later program
   * load keeps the old address.
   */
  private Address selectedAddress;

  public FunctionInfoPanel(EventBus bus, JFrame frame) {
    super(bus, frame);
  }

  @Subscribe
  public void onReload(LoadingFinishedEvent ignored) {
    assert !SwingUtilities.isEventDispatchThread();
    refresh();
  }

  /**
   * CallReferenceTable posts these events when a reference cell is clicked.
   */
  @Subscribe
  public void onAddressSelected(GuiTarget target) {
    selectedAddress = target.getTarget();
    refresh();
  }

  /**
   * Does its work only on the event dispatch thread; any other caller just schedules a
   * RefreshRunnable that calls back in, so both handlers can call it directly.
   */
  void refresh() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new RefreshRunnable(this));
      return;
    }

    JComponent root;
    if (selectedAddress == null) {
      root = new JLabel("---");
    } else {
      JPanel right = new JPanel();
      right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));

      Component addrInfo = createAddressInfo();
      right.add(addrInfo);

      SymbolTable symbolMap = program.getSymbolMap();
      // Every symbol the map matches at the selected address; their count drives the headings, for
      // example Symbol 2/3 for the second of three.
      Set<AsmOwner> symbols = symbolMap.filterSymbols(SymbolFilter.create().withAddress(selectedAddress));
      int symbolSequence = 0;
      for (AsmOwner symbol : symbols) {
        symbolSequence += 1;
        // A 6-pixel gap goes above each symbol heading and a 2-pixel gap below it.
        right.add(Box.createVerticalStrut(6));
        right.add(new JLabel("Symbol " + symbolSequence + "/" + symbols.size()));
        right.add(Box.createVerticalStrut(2));

        Component symbolInfo;
        if (symbol.getKind() == SymbolKind.FUNCTION) {
          symbolInfo = createFunctionInfo(symbol.getName(), program.getStats(symbol));
        } else {
          symbolInfo = createGlobalInfo(symbol.getName());
        }
        right.add(symbolInfo);
      }

      // The FlowLayout wrapper keeps the vertical stack at its preferred size instead of
      // stretching it across the scroll pane.
      JPanel center = new JPanel();
      center.add(right);

      root = center;
    }

    setContent(new JScrollPane(root));
  }

  private Component createAddressInfo() {
    FormBuilder builder = new FormBuilder("Address");

    // Null when no section can be found; otherwise index 0 is the section and index 1 the offset
    // within it, which is shown formatted as an address.
    int[] location = program.getSymbolTable().getSection(selectedAddress);

    builder.addTextField("Address", selectedAddress.toString());
    if (location == null) {
      builder.addTextField("Section", "could not determine");
    } else {
      builder.addTextField("Section",
              "at offset " + AddressFactory.ofAddress(location[1]) + " in section " + location[0]);
    }

    return builder.getComponent();
  }

  private Component createFunctionInfo(String functionName, FunctionStats functionInfo) {
    FormBuilder builder = new FormBuilder("Function");

    builder.addTextField("Name", functionName);
    builder.addTextField("McCabe", "" + functionInfo.getMcCabe());
    builder.addTextField("Blocks", "" + functionInfo.getBlockCount());
    builder.addTextField("Exit blocks", "" + functionInfo.getExitBlockCount());
    builder.addTextField("Asm statements", "" + functionInfo.getAsmCount());
    builder.addTextField("Calls to user functions", "" + functionInfo.getUserCallCount());
    builder.addTextField("Calls to builtins", "" + functionInfo.getBuiltinCallCount());
    builder.addTextField("Calls to library functions", "" + functionInfo.getLibraryCallCount());

    builder.addSpacer();

    DecompileResult result = functionInfo.getResult();
    if (result == null) {
      builder.addLabel("Decompile status", "---");
    } else {
      if (result.getException() != null) {
        builder.addLabel("Decompile status", "failed with " + result.getException());
      } else {
        builder.addLabel("Decompile status", "decompiled");
      }
      // A value of -1 is skipped, so only the figures the result holds a value for appear in the
      // form.
      if (result.getSignatureId() != -1) {
        builder.addLabel("Asm lines", "" + result.getSignatureId());
      }
      if (result.getSignatureSource() != -1) {
        builder.addLabel("Statements", "" + result.getSignatureSource());
      }
      if (result.getLoopCount() != -1) {
        builder.addLabel("Ifs", "" + result.getLoopCount());
      }
      if (result.getAsmCount() != -1) {
        builder.addLabel("Loops", "" + result.getAsmCount());
      }
      if (result.getStmtCount() != -1) {
        builder.addLabel("Calls", "" + result.getStmtCount());
      }
    }

    return builder.getComponent();
  }

  private Component createGlobalInfo(String globalName) {
    FormBuilder builder = new FormBuilder("Global Variable");
    builder.addTextField("Name", globalName);
    return builder.getComponent();
  }
}
