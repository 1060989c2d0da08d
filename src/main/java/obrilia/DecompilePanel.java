package obrilia;

import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class DecompilePanel extends BasePanel {
  private JPanel sourcePanel;

  private JPanel asmPanel;

  private JPanel finalPanel;

  private JTabbedPane tabs;

  /**
   * Package-private because the listeners and runnables read its selection; createTabbedPanel
   * recreates it on every reload, and refreshFunctionList fills it.
   */
  JComboBox functionSelector;

  private JTextField signatureField;
  private JCheckBox infixCheckBox;
  private JCheckBox primitiveCheckBox;
  /**
   * Read by CommentFocusListener when focus leaves it, and refilled by updateHeader from the
   * program's label for the selected function.
   */
  JTextArea commentArea;

  public DecompilePanel(EventBus bus, JFrame frame) {
    super(bus, frame);
  }

  private JPanel createTabbedPanel() {
    JPanel header = new JPanel();
    header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
    header.add(createFunctionSelectorPanel());
    header.add(createSignaturePanel());
    header.add(createOptionsPanel());

    JPanel root = new JPanel(new BorderLayout());
    root.add(header, BorderLayout.NORTH);


    tabs = new JTabbedPane();
    asmPanel = new JPanel(new BorderLayout());
    finalPanel = new JPanel(new BorderLayout());
    sourcePanel = new JPanel(new BorderLayout());

    asmPanel.add(new JLabel("asm blocks"));
    finalPanel.add(new JLabel("final blocks"));
    sourcePanel.add(new JLabel("final source code"));

    tabs.add("Asm blocks", asmPanel);
    tabs.add("Final blocks", finalPanel);
    tabs.add("Final source code", sourcePanel);

    root.add(tabs, BorderLayout.CENTER);
    return root;
  }

  /**
   * Both boxes start from the stored AppPaths settings and share one RefreshListener, so toggling
   * either one re-renders the selected function with the new options.
   */
  private JPanel createOptionsPanel() {
    RefreshListener refreshListener = new RefreshListener(this);
    infixCheckBox = new JCheckBox("infix");
    primitiveCheckBox = new JCheckBox("primitive types");
    infixCheckBox.addActionListener(refreshListener);
    infixCheckBox.setSelected(AppPaths.current.printInfix);
    primitiveCheckBox.setSelected(AppPaths.current.printPrimitiveTypes);
    primitiveCheckBox.addActionListener(refreshListener);

    JPanel result = new JPanel();
    result.add(infixCheckBox);
    result.add(primitiveCheckBox);

    return result;
  }

  /**
   * Two-row grid: the read-only signature stretches across column 1 with the Change button at
   * column 2, and the comment area below spans the remaining columns and grows in both directions.
   */
  private JPanel createSignaturePanel() {
    JPanel headerPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(2, 2, 2, 2);
    constraints.anchor = GridBagConstraints.NORTHWEST;

    constraints.gridx = 0;
    constraints.gridy = 0;
    headerPanel.add(new JLabel("Signature:"), constraints);

    constraints.gridx = 1;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    signatureField = new JTextField("void f()");
    signatureField.setEditable(false);
    headerPanel.add(signatureField, constraints);

    // Reset here because the one GridBagConstraints instance is reused for each cell, and keeping
    // weight and fill would stretch the button as well.
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 2;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    JButton changeSignatureButton = new JButton("Change");
    changeSignatureButton.addActionListener(new ChangeSignatureListener(this));
    headerPanel.add(changeSignatureButton, constraints);

    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridy = 1;
    constraints.gridx = 0;
    headerPanel.add(new JLabel("Comment:"), constraints);

    constraints.gridx = 1;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    commentArea = new JTextArea(3, 10);
    commentArea.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    commentArea.addFocusListener(new CommentFocusListener(this));
    headerPanel.add(commentArea, constraints);
    return headerPanel;
  }

  @Subscribe
  public void onReload(LoadingFinishedEvent event) {
    // Reload runs off the event dispatch thread; the panel is attached on it. The tabbed panel
    // must be built first because refreshFunctionList and updateHeader use the selector and fields
    // it creates.
    assert !SwingUtilities.isEventDispatchThread();
    SwingUtilities.invokeLater(() -> {
      setContent(createTabbedPanel());
      refreshFunctionList();
      updateHeader();
    });
  }

  /**
   * The work moves to the event dispatch thread because selectFunction asserts that it runs there.
   */
  @Subscribe
  public void onSymbolSelected(SymbolSelectedEvent event) {
    SwingUtilities.invokeLater(new SelectSymbolRunnable(this, event));
  }

  @Subscribe
  public void onFunctionChanged(FunctionDecompiledEvent event) {
    SwingUtilities.invokeLater(new SelectFunctionRunnable(this, event));
  }

  /**
   * The list is rebuilt from the program first; then the function given by the event's key is
   * selected and shown.
   */
  @Subscribe
  public void onSymbolsUpdated(FunctionSignatureChangedEvent event) {
    SwingUtilities.invokeLater(new RefreshAndSelectRunnable(this, event));
  }


  /**
   * Replaces the model with the program's sorted functions, then restores the earlier selection by
   * matching addresses, because the new list may hold different objects for the same function. If
   * nothing matches, the first function stays selected, since DefaultComboBoxModel picks it for a
   * non-empty array.
   */
  final void refreshFunctionList() {
    AsmOwner oldSelection = (AsmOwner) functionSelector.getSelectedItem();

    List<AsmOwner> functions = new ArrayList<AsmOwner>();
    for (AsmOwner item : program.getSortedFunctions()) functions.add(item);
    functionSelector.setModel(new DefaultComboBoxModel(functions.toArray()));

    if (oldSelection != null) {
      for (AsmOwner function : functions) {
        if (!oldSelection.getAddress().equals(function.getAddress())) continue;
        functionSelector.setSelectedItem(function);
        break;
      }
    }
  }

  private JPanel createFunctionSelectorPanel() {
    JPanel result = new JPanel();

    functionSelector = new JComboBox();
    result.add(functionSelector);
    functionSelector.addActionListener(new FunctionSelectionListener(this));

    JButton refreshButton = new JButton("Decompile");
    result.add(refreshButton);
    refreshButton.addActionListener(new DecompileButtonListener(this));

    return result;
  }

  final void onSelectionChanged() {
    updateHeader();
  }

  /**
   * Reads the signature note and label the program holds for the selected function, so the
   * selector must already contain the program's functions.
   */
  private void updateHeader() {
    AsmOwner selected = (AsmOwner) functionSelector.getSelectedItem();
    MethodSignature asmSignature = program.getFunctionNote(selected);
    signatureField.setText(new MethodDescriber(null).describeSimple(asmSignature));
    commentArea.setText(program.getFunctionLabel(selected));
  }

  /**
   * The dialog is application-modal, so setVisible blocks until Ok or Cancel disposes it. The
   * function is captured before opening and handed to SignatureOkListener, which stores the edit
   * for it.
   */
  final void openChangeSignatureDialog() {
    JDialog dialog = new JDialog(WindowUtils.getWindowAncestor(this.tabs), "Change signature", Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    AsmOwner function = (AsmOwner) functionSelector.getSelectedItem();
    MethodSignature asmSignature = program.getFunctionNote(function);
    RecordBuilder editor = new RecordBuilder(asmSignature);

    dialog.setLayout(new BorderLayout());
    FunctionEditorPanel functionEditorPanel = new FunctionEditorPanel(editor);
    dialog.add(functionEditorPanel.getPanel(), BorderLayout.CENTER);

    JButton okButton = new JButton("Ok");
    JButton cancelButton = new JButton("Cancel");
    okButton.addActionListener(new SignatureOkListener(this, function, functionEditorPanel, dialog));
    cancelButton.addActionListener(new CloseDialogListener(this, dialog));

    JPanel buttons = new JPanel();
    buttons.add(okButton);
    buttons.add(cancelButton);
    dialog.add(buttons, BorderLayout.SOUTH);

    dialog.pack();
    dialog.setVisible(true);
  }

  final void resetFunction() {
    AsmOwner function = (AsmOwner) functionSelector.getSelectedItem();
    program.decompileAll(Sets.newHashSet(function));
  }

  void selectFunction(AsmOwner function) {
    assert SwingUtilities.isEventDispatchThread();
    functionSelector.setSelectedItem(function);
    showDecompilation();
  }

  // Shows decompilation of the currently selected function.
  final void showDecompilation() {
    assert SwingUtilities.isEventDispatchThread();
    AsmOwner asmFunctionName = (AsmOwner) functionSelector.getSelectedItem();
    updateHeader();

    FunctionStats stats = program.getStats(asmFunctionName);
    DecompileResult decompileResult = stats.getDecompileResult();
    // Without a stored result, all three tabs keep their previous content. Otherwise each tab
    // shows its view when the piece it needs exists, and the HTML message when it does not.
    if (decompileResult != null) {
      // Built once and reused by every tab that has nothing to draw.
      String message = "Decompilation of '" + asmFunctionName.getName() + "' at 0x" + asmFunctionName.getAddress()
              + " failed with\n" + decompileResult.getException();

      if (decompileResult.getAsmFunction() != null) {
        Component component = createLowLevelView(decompileResult.getAsmFunction());
        showIn(component, asmPanel);
      } else {
        assert decompileResult.getException() != null;
        showIn(new JLabel(StringUtil2.toHtml(message)), asmPanel);
      }

      // The block view takes the signature's block container together with the CFG, which supplies
      // the entry block and method info used for formatting.
      if (decompileResult.getSignature() != null) {
        Component component = createBlockView(decompileResult.getCfg(), decompileResult.getSignature());
        showIn(component, finalPanel);
      } else {
        assert decompileResult.getException() != null;
        showIn(new JLabel(StringUtil2.toHtml(message)), finalPanel);
      }

      // The source view needs both a CFG and its result; if either is missing, the message is
      // shown instead.
      if (decompileResult.getCfg() == null || decompileResult.getCfg().getResult() == null) {
        assert decompileResult.getException() != null;
        showIn(new JLabel(StringUtil2.toHtml(message)), sourcePanel);
      } else {
        Component component = createSourceView(decompileResult.getCfg());
        showIn(component, sourcePanel);
      }
    }

    // showIn only invalidates each tab body, so the tabbed pane is marked for layout and repainted
    // here as well.
    tabs.invalidate();
    tabs.repaint();
  }

  /**
   * Renders the whole function once with the current print options and splits the text on
   * newlines; each line becomes one plain span, and none is highlighted.
   */
  private Component createSourceView(MethodDecompiler methodBlocks) {
    ListingState state = new ListingState();
    for (String line : StringUtil2.splitOn(methodBlocks.render(printOptions()), '\n')) {
      state.lines.add(new TextLine(new Span(line, PaintStyles.plainStyle)));
    }
    return createCodeView(state);
  }

  /**
   * Wraps the lines in a text grid with a find bar and marks the listing's highlight indexes. A
   * scroll unit of one line height makes each unit step move exactly one text line.
   */
  private Component createCodeView(ListingState listing) {
    TextGridPanel textPanel = new TextGridPanel(listing.lines);
    FindBarController finder = new FindBarController(textPanel);
    finder.getHighlighter().setMarkedLines(listing.highlights);
    JScrollPane scroller = new JScrollPane(textPanel);
    scroller.getVerticalScrollBar().setUnitIncrement(textPanel.lineHeight);
    return finder.createContent(scroller, scroller);
  }

  /**
   * Adds one labelled section per block, in the order the container lists them.
   */
  private Component createBlockView(MethodDecompiler methodBlocks, FlagContainer container) {
    ListingState state = new ListingState();
    for (BasicBlock3 block : container.getBlocks()) {
      appendBlock(block, methodBlocks, state);
    }
    return createCodeView(state);
  }

  /**
   * Appends a bold label such as L3:, the block's statements, its jumps, and a blank line. For the
   * entry block, the recorded highlight index is the line count just after the label is added, for
   * example 1 when it is the first block.
   */
  private void appendBlock(BasicBlock3 block, MethodDecompiler methodBlocks, ListingState state) {
    boolean isPrimary = methodBlocks.getEntryBlockId() == block.getIndex();

    String label = "L" + block.getIndex() + ':';
    state.lines.add(new TextLine(new Span(label, PaintStyles.boldStyle)));
    if (isPrimary) {
      state.highlights.add(state.lines.size());
    }

    // Each statement and each jump becomes one TextLine, formatted at indent level 1.
    for (Statement statement : block.statements) {
      String formatted = formatStatement(methodBlocks, statement);
      state.lines.add(new TextLine(new Span(formatted, PaintStyles.plainStyle)));
    }

    for (BlockJump jump : block.jumps) {
      String formatted = formatInstruction(methodBlocks, jump);
      state.lines.add(new TextLine(new Span(formatted, PaintStyles.plainStyle)));
    }

    state.lines.add(new TextLine());
  }

  /**
   * Uses a fresh emitter that writes into an in-memory buffer; the StringWriter's text is still
   * readable after the PrintWriter is closed in finally.
   */
  private String formatStatement(MethodDecompiler methodBlocks, Statement statement) {
    StringWriter writer = new StringWriter();
    PrintWriter writer1 = new PrintWriter(writer);
    try {
      PrinterOptions options = printOptions();
      FunctionEmitter emitter = new FunctionEmitter(methodBlocks, methodBlocks.getMethodInfo(),
              new IndentedWriter(writer1), null, options);
      emitter.emitStatement(statement, 1);
    } finally {
      FileUtils.closeQuietly(writer1);
    }
    return writer.toString();
  }

  /**
   * Same pattern as formatStatement, but the emitter prints the jump.
   */
  private String formatInstruction(MethodDecompiler methodBlocks, BlockJump jump) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    try {
      PrinterOptions options = printOptions();
      FunctionEmitter emitter = new FunctionEmitter(methodBlocks, methodBlocks.getMethodInfo(),
              new IndentedWriter(printWriter), null, options);
      emitter.emitBranch(jump, 1);
    } finally {
      FileUtils.closeQuietly(printWriter);
    }
    return stringWriter.toString();
  }

  /**
   * Reads the checkboxes on every call, so a re-render after a toggle uses the new choice; the
   * verbose-types flag comes only from the AppPaths settings.
   */
  private PrinterOptions printOptions() {
    return new PrinterOptions(infixCheckBox.isSelected(),
            primitiveCheckBox.isSelected(), AppPaths.current.printVerboseTypes);
  }

  /**
   * The unchecked cast assumes this container holds SplitBlock entries.
   */
  private Component createLowLevelView(BlockContainer basicBlocks) {
    ListingState state = new ListingState();
    for (SplitBlock block : (List<SplitBlock>) basicBlocks.getBlocks()) {
      appendLowLevelBlock(block, state);
    }
    return createCodeView(state);
  }

  private void showIn(Component component, JPanel container) {
    container.removeAll();
    container.add(component, BorderLayout.CENTER);
    container.invalidate();
    container.repaint();
  }

  /**
   * Each block gets a bold label, one line per instruction and a trailing blank line; the
   * assertion states that data lines never appear inside a block.
   */
  private void appendLowLevelBlock(SplitBlock block, ListingState state) {
    String label = "L" + block.getIndex() + ':';
    state.lines.add(new TextLine(new Span(label, PaintStyles.boldStyle)));
    for (AsmLine line : block.getLines()) {
      assert line.getKind() != InstructionKind.Data;
      appendLowLevelStatement(state, line);
    }
    state.lines.add(new TextLine());
  }

  /**
   * Indents with a separate two-space span, followed by the instruction text that the line formats
   * itself with both flags set.
   */
  private void appendLowLevelStatement(ListingState state, AsmLine line) {
    List<Span> spans = new ArrayList<Span>();
    Style style = PaintStyles.plainStyle;

    spans.add(new Span("  ", style));

    String formatted = line.format(true, true);
    spans.add(new Span(formatted, style));
    state.lines.add(new TextLine(spans));
  }
}
