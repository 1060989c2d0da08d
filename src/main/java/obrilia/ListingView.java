package obrilia;

import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Displays the executable code. */
public class ListingView {
    private static final Logger LOG = Logger.forClass(ListingView.class);

    public static final int BYTES_PER_ROW = 8;

    // each row is padded to this width before the hex dump
    private static final int TEXT_COLUMN_WIDTH = 60;

    // each row is padded to this width after the hex dump
    private static final int HEX_COLUMN_WIDTH = 82;

    // used to subscribe to and post GUI events
    final EventBus eventBus;

    // the listing to display
    private final BlockContainer blocks;

    // lookup a single instruction by address; may be null if unknown
    private final Map itemsByAddress = new HashMap<>();

    // find the (first row for the) instruction that starts at an address, or to the *next* insn
    private final NavigableMap rowByAddress = new TreeMap<>();

    // find the address of the instruction at the given row
    private final Map addressByRow = new HashMap<>();

    // the scroll pane holding the listing
    private JScrollPane scrollPane;

    private final FindBarController listPane;

    private final MatchHighlighter paneModel;

    // the program being displayed
    final AsmProgram project;

    // extra function starts, taken from the program
    private final SortedSet extraFunctionStarts;

    // block numbers of function starts
    private final Set functionStarts;

    private final Address maxAddress;

    protected final Set allAddresses;

    // used to identify which bytes to highlight in the hex dump
    protected final Set highlightedAddresses;

    private final BinaryReader symbolTable;

    private final Context context;

    private final ErrorStripePanel overview;

    private final Map notesByBlock;

    // maps block-numbers to ranges in the listing
    private final Map blockRanges;

    private TrackGridPanel scrollBar;

    private final Map symbolsByBlock;
    @Nonnull private final SymbolTable formatter;

    /** Builds the listing rows for all blocks and sets up the display models. */
    public ListingView(@Nonnull EventBus eventBus, @Nonnull BlockContainer blocks, @Nonnull Set functionStarts, @Nonnull AsmProgram project, @Nonnull BinaryReader symbolTable,
            @Nonnull Context context, @Nonnull List problems,
            @Nonnull Map symbolsByBlock, @Nonnull SymbolTable formatter) {
        assert eventBus != null;
        assert blocks != null;
        assert functionStarts != null;
        assert project != null;
        assert symbolTable != null;
        assert context != null;
        assert problems != null;
        assert symbolsByBlock != null;
        assert formatter != null;
        this.symbolsByBlock = symbolsByBlock;
        this.formatter = formatter;
        this.eventBus = eventBus;
        this.functionStarts = functionStarts;
        this.project = project;
        this.symbolTable = symbolTable;
        this.context = context;
        notesByBlock = new HashMap<>();
        // Only one problem per address is kept; a later problem at the same address replaces the
        // earlier one.
        for (CodeProblem problem : (List<CodeProblem>) problems) {
            notesByBlock.put(problem.getSource().getAddress(), problem);
        }

        this.extraFunctionStarts = project.getCodeAddresses();

        this.blocks = blocks;
        this.allAddresses = Disassembler.instance.getConfig().getLabels();
        this.highlightedAddresses = new HashSet();
        // Only addresses inside the file are kept, as raw values, so the hex dump can check each
        // byte offset directly.
        for (Address address : (Set<Address>) allAddresses) {
            if (address.isDefault())
                this.highlightedAddresses.add(address.address);
        }

        rowByAddress.clear();
        addressByRow.clear();
        itemsByAddress.clear();
        // Collects rows, highlighted rows and the end of the file data while blocks are appended;
        // the display models are built from it afterwards.
        final ListingState state = new ListingState();
        state.dataEnd = 0;

        this.blockRanges = new HashMap();
        final List blockList = this.blocks.getBlocks();
        ProfileSection section = Progress.getFactory().createTracker("Preparing " + blockList.size() + " blocks for display", blockList.size());
        // Each block covers rows [startRow, endRow); the range is stored as start and length so
        // the overview can draw a function's blocks.
        for (SplitBlock block : (List<SplitBlock>) blockList) {
            int startRow = state.lines.size();
            appendBlock(block, state);
            int endRow = state.lines.size();
            section.advance(1);

            blockRanges.put(block.getIndex(), new DataRange(startRow, endRow - startRow));
        }
        section.finish();

        this.listPane = new FindBarController(new TextGridPanel(state.lines));
        this.listPane.addMarker(new SpanFinder());
        this.paneModel = this.listPane.getHighlighter();
        this.paneModel.setMarkedLines(state.highlights);

        // Must run after all blocks are appended, since the row count and block ranges are needed
        // for the track bar.
        this.scrollBar = new TrackGridPanel(this.listPane.getLineHeight(), state.lines.size(), 10, buildOverview());

        // dataEnd is one past the last byte of the last space-0 item, so an item at 0x100 of size
        // 4 gives 0x104.
        this.maxAddress = AddressFactory.ofAddress(state.dataEnd);

        // Registered only after every field is set, so a posted event never sees a half-built
        // view.
        this.eventBus.register(this);

        final IssueModel model = new IssueModel(eventBus);
        this.overview = new ErrorStripePanel(model, this.eventBus, 10, state.lines.size());
        final RowFactory rowFactory = new RowFactory(this);
        // A copy is taken because the transformed list is a lazy view that would call rowOf again
        // on every access.
        model.setIssues(new ArrayList(Lists.transform(problems, rowFactory)));
    }

    /**
     * Takes the row of the instruction at start or the next one after it, or the one before it when
     * start is past the last key; a map with no entry below start throws there.
     */
    int rowOf(Address start) {
        Map.Entry e = rowByAddress.ceilingEntry(start);
        return e != null ? (Integer) e.getValue() : (Integer) rowByAddress.lowerEntry(start).getValue();
    }

    /**
     * Builds one track per function start, holding the row ranges of that function's blocks.
     */
    private List buildOverview() {
        List l = new ArrayList();
        for (int id : (Set<Integer>) functionStarts) {
            SortedSet blockNumbers = (SortedSet) symbolsByBlock.get(id);
            List lr = new ArrayList();
            for (Iterator it = blockNumbers.iterator(); it.hasNext();) {
                int number = (Integer) it.next();
                DataRange range = (DataRange) blockRanges.get(number);
                // The last block's range drops its final row, which is the blank separator line
                // added after each block.
                if (!it.hasNext())
                    range = new DataRange(range.getStart(), range.getCount() - 1);
                lr.add(range);
            }

            l.add(new RangeTrack(lr));
        }

        return l;
    }

    @Subscribe
    public void onBlockSelected(IssueEvent event) {
        this.listPane.goToLine(event.getIssue().getLine());
    }


    /** Builds the GUI components only. */
    public Component createView() {
        // Only one view may be created, since the scroll pane is kept in a field.
        assert scrollPane == null;

        // show the listing in the center and the track bar on the left
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.listPane.getComponent(), BorderLayout.CENTER);
        panel.add(scrollBar, BorderLayout.WEST);
        scrollPane = new JScrollPane(panel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(listPane.getLineHeight());

        final JPanel p0 = new JPanel(new BorderLayout());
        p0.add(scrollPane, BorderLayout.CENTER);
        p0.add(overview, BorderLayout.EAST);
        return this.listPane.createContent(p0, this.scrollPane);
    }

    /** Ensures the given address can be seen in the listing. */
    public void scrollToAddress(Address address) {
        int row = findRow(address);
        if (row != -1)
            this.listPane.goToLine(row);
    }

    /** Finds the displayed row that starts at the given address. */
    private int findRow(Address address) {
        // Exact match first; otherwise the nearest earlier instruction's row is used.
        if (rowByAddress.containsKey(address))
            return (int)rowByAddress.get(address);

        // at or past EOF?
        if (address.address > maxAddress.address)
            return -1;

        // Walks backwards one byte at a time; this relies on some key existing at or below the
        // address, or the loop never ends.
        long value = address.address;
        while (true) {
            Address ad = AddressFactory.ofAddress(value--);
            Integer n = (Integer)rowByAddress.get(ad);
            if (n != null)
                return n;
        }
    }

    public Address[] visibleRange() {
        Span[] sel = this.listPane.getSelections();
        if (sel != null) {
            // The selection is taken as its first and last hex-byte spans; the end address is
            // exclusive, hence the +1.
            final NamedLongValue first = (NamedLongValue)sel[0];
            final NamedLongValue last = (NamedLongValue)sel[1];
            return new Address[] { AddressFactory.ofAddress(first.getValue()), AddressFactory.ofAddress(last.getValue() + 1) };
        }
        else
            return null;
    }

    /** Adds all rows for a block to the listing (includes its instructions and everything else). */
    private void appendBlock(SplitBlock block, ListingState state) {
        // Set when a function row is written, so the label row gets marked and the first
        // instruction skips its repeated symbol row.
        boolean isStartOfDetectedFunction = false;

        // is this a function-start?
        Address firstAddress = ((AsmLine) block.getLines().get(0)).getAddress();
        // Extra function starts are checked first, so a block in both sets gets only the
        // extra-function row.
        if (extraFunctionStarts.contains(firstAddress)) {
            final AsmOwner fun = formatter.findOrCreateSymbol(firstAddress, SymbolKind.FUNCTION);
            state.lines.add(new TextLine(new Span("// is start of extra function " + fun, PaintStyles.grayStyle)));
            isStartOfDetectedFunction = true;
        }
        else if (functionStarts.contains(block.getIndex())) {
            // make a note of it
            final AsmOwner fun = formatter.findOrCreateSymbol(firstAddress, SymbolKind.FUNCTION);
            state.lines.add(new TextLine(new Span("// is start of function " + fun, PaintStyles.grayStyle)));
            isStartOfDetectedFunction = true;
        }

        // insert call links
        {
            List spans = blockLinks(block.predecessors);
            spans.add(0, new Span("// called=", PaintStyles.grayStyle));
            state.lines.add(new TextLine(spans));
        }

        {
            List spans = blockLinks(block.functionCallers);
            spans.add(0, new Span("// calledAsFunction=", PaintStyles.grayStyle));
            state.lines.add(new TextLine(spans));
        }

        // any notes for the block?
        if (notesByBlock.containsKey(firstAddress)) {
            CodeProblem note = (CodeProblem) notesByBlock.get(firstAddress);
            state.lines.add(new TextLine(new Span("// " + note.getMessage(), styleFor(note.getKind()))));
        }

        state.lines.add(new TextLine(new Span("L" + block.getIndex() + ":", PaintStyles.boldStyle)));

        // Marks the first row after the label, which is the first instruction row or the row above
        // it.
        if (isStartOfDetectedFunction)
            state.highlights.add(state.lines.size());

        // display each individual instruction within the block
        final List items = block.getLines();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            // first instruction of a function: its symbol is already named in the function row above
            boolean isFirstIntructionInDetectedFunction = (isStartOfDetectedFunction && i == 0);
            // may be data or code
            AsmLine item = (AsmLine) items.get(i);

            // A note at the block's first address is already shown above the label, so index 0 is
            // skipped here.
            if (i > 0 && notesByBlock.containsKey(item.getAddress())) {
                // notes for addresses inside the block go right before the instruction they refer to
                CodeProblem note = (CodeProblem) notesByBlock.get(item.getAddress());
                state.lines.add(new TextLine(new Span("  ", PaintStyles.plainStyle), new Span("// " + note.getMessage(), styleFor(note.getKind()))));
            }

            // Data items are split, so the real item is never put in the address maps; only its
            // synthetic pieces are.
            if (item.getKind() == InstructionKind.Data) {
                // split the data into fake lines of at most BYTES_PER_ROW bytes each
                final List dataItems = expandDataItems(item);
                for (AsmLine data : (List<AsmLine>) dataItems)
                    appendItem(state, data, isFirstIntructionInDetectedFunction);
            }
            else {
                appendItem(state, item, isFirstIntructionInDetectedFunction);
            }
        }

        // add a blank line between blocks (to make things more readable)
        state.lines.add(new TextLine());
    }

    private Style styleFor(ProblemKind kind) {
        switch (severityOf(kind)) {
        case ERROR:
            return PaintStyles.warmHueStyle;
        case WARNING:
            return PaintStyles.yellowHueStyle;
        case INFO:
            return PaintStyles.greenHueStyle;
        // Reached only if severityOf gains a new constant without a style here.
        default: throw new RuntimeException();
        }
    }

    /**
     * Each piece covers at most BYTES_PER_ROW bytes: 20 bytes at 0x1000 give 0x1000+8, 0x1008+8
     * and 0x1010+4.
     */
    private List expandDataItems(AsmLine item) {
        // Only in-file data may be split, since each piece's address comes from a file offset.
        assert item.getAddress().isDefault();
        int n = item.getBlockIndex();
        long addr = item.getAddress().address;
        List items = new ArrayList();
        while (n > 0) {
            int len = Math.min(n, BYTES_PER_ROW);
            final AsmLine line = new AsmLine(String.format("0x%08x+%s data", addr, len));
            line.markData();
            line.markSynthetic();
            items.add(line);
            // Always moves forward by at least one, because len is at least 1 while n is positive.
            n -= len;
            addr += len;
        }
        return items;
    }

    private void appendItem(ListingState state, AsmLine item, boolean isFirstIntructionInUserFunction) {

        { // insert branch-type override links above branch
            final JumpKind branchType = project.getTransformation(item.getAddress());
            if (branchType != null && branchType != JumpKind.NONE) {
                final List changeTypeLinks = changeTypeLinks(item, branchType);
                state.lines.add(new TextLine(changeTypeLinks));
            }
        }

        // insert symbol links above instruction
        if (!isFirstIntructionInUserFunction) { // this comment is redundant on function-start instructions
            final Set symbols = formatter.filterSymbols(SymbolFilter.create().withAddress(item.getAddress()));
            if (!symbols.isEmpty()) {
                final List symbolLinks = symbolLinks(symbols);
                state.lines.add(new TextLine(symbolLinks));
            }
        }

        List spans = new ArrayList();
        spans.add(new Span("  ", PaintStyles.plainStyle));
        // The row is read before the instruction line is added, so it is the index of that line;
        // rows for branch or symbol links above it are not mapped.
        rowByAddress.put(item.getAddress(), state.lines.size());
        itemsByAddress.put(item.getAddress(), item);
        addressByRow.put(state.lines.size(), item.getAddress());
        // Only space 0 counts as file bytes, both for dataEnd and for which rows get a hex dump.
        if (!item.getAddress().hasContext())
            state.dataEnd = item.getAddress().address + item.getBlockIndex();

        // address column
        appendAddressPrefix(spans, item.getAddress());

        // insert instruction text (after address)
        Style style = PaintStyles.plainStyle;
        if (item.isHighlighted())
            style = PaintStyles.greenStyle;
        spans.add(new Span(item.format(true, true), style));
        // Pads or cuts the text so the hex column starts at the same place on every row.
        TextWidthFitter.truncateAndPad(spans, TEXT_COLUMN_WIDTH);
        spans.add(new Span(" ", PaintStyles.plainStyle));

        // insert hex-dump
        final boolean isCode = !item.getAddress().hasContext() && item.getBlockIndex() > 0;
        // Items of size zero get no hex dump, so SpanFinder finds no raw-byte span on those rows.
        if (isCode) {
            final DataRange r = new DataRange(item.getAddress().address, item.getBlockIndex());
            assert r.getCount() > 0;
            appendBytes(spans, r);
        }

        state.lines.add(new TextLine(spans));
    }

    private List symbolLinks(Set symbols) {
        final List spans = new ArrayList();
        spans.add(new Span("           // " + (symbols.size() == 1 ? "symbol" : "symbols") + ": ", PaintStyles.grayStyle));
        for (Iterator it = symbols.iterator(); it.hasNext();) {
            AsmOwner s = (AsmOwner)it.next();
            String text = StringUtil2.toDisplayString(s.getName()) + "(" + s.getAddress() + ")";
            spans.add(new Span(text, PaintStyles.grayStyle, null, new SymbolClickAction(this, s)));
            if (it.hasNext())
                spans.add(new Span(", ", PaintStyles.grayStyle));
        }
        return spans;
    }

    private List changeTypeLinks(AsmLine item, JumpKind k) {
        List spans = new ArrayList();
        spans.add(new Span("  // " + k + " change-to: ", PaintStyles.grayStyle));
        // Offers every other jump kind, NONE included, as a link.
        for (JumpKind t : JumpKind.values()) {
            if (t != k) {
                spans.add(new Span(t.name(), PaintStyles.grayStyle2, null, new ChangeTypeAction(this, item, t)));
                spans.add(new Span(" ", PaintStyles.grayStyle));
            }
        }
        return spans;
    }

    private List blockLinks(Set blocks) {
        List spans = new ArrayList();
        spans.add(new Span("[", PaintStyles.grayStyle));
        final TreeSet sortedNumbers = new TreeSet(blocks);
        final List numbers = new ArrayList(sortedNumbers);
        for (int i = 0; i < numbers.size(); i++) {
            Integer number = (Integer) numbers.get(i);
            spans.add(new Span("L" + number, PaintStyles.grayStyle2, null, new GotoBlockAction(this, number)));
            if (i != numbers.size() - 1)
                spans.add(new Span(",", PaintStyles.grayStyle));
        }
        spans.add(new Span("]", PaintStyles.grayStyle));
        return spans;
    }

    void scrollToRow(int row) {
        // The argument is passed to getBlock as a block number, the same value shown in an "L"
        // label.
        SplitBlock block = (SplitBlock) blocks.getBlock(row);
        Address address = ((AsmLine) block.getLines().get(0)).getAddress();
        scrollToAddress(address);
    }

    /** Adds the section and offset of the address, or blank padding if it has none. */
    private void appendAddressPrefix(List spans, Address address) {
        String str;
        // i holds the section number and the offset within that section.
        int[] i = context.locate(address);
        if (i == null) {
            // no section location for this address
            str = String.format("%7s| ", "");
        }
        else {
            // section number and offset within the section
            final int num = i[0];
            final int offset = i[1];
            str = String.format("s%d+%04x| ", num, offset);
        }
        spans.add(new Span(str, PaintStyles.blackStyle));
    }

    private void appendBytes(List spans, DataRange range) {
        final long len = range.getCount();
        final long start = range.getStart();
        // bytes in italics (in hex)
        for (int i = 0; i < len; i++) {
            long offset = start + i;
            String str = StringUtil2.toDisplayString(this.symbolTable.readUnsignedByte(offset));
            Style style = PaintStyles.italicStyle;
            if (highlightedAddresses.contains(offset))
                style = PaintStyles.redItalicStyle;

            // Each byte is a separate span that carries its file offset, so a selection can be
            // mapped back to addresses.
            spans.add(new NamedLongValue(str, style, offset));
            // Adds a space after every odd index, so bytes appear in pairs: "aa bb cc dd".
            if (i > 0 && i % 2 != 0)
                spans.add(new Span(" ", PaintStyles.plainStyle));
        }
        // Pads the hex column so the raw bytes start at the same place on every row.
        TextWidthFitter.truncateAndPad(spans, HEX_COLUMN_WIDTH);

        // bytes in black (raw -- not interpreted)
        final StringBuilder text = new StringBuilder((int)len);
        for (int i = 0; i < (int)len; i++)
            text.append(StringUtil2.toDisplayString((byte)symbolTable.readUnsignedByte(start + i)));
        // This style marks the raw-byte span; SpanFinder searches for it by style identity.
        spans.add(new Span(text.toString(), PaintStyles.blackStyle2));
    }

    /**
     * Any new ProblemKind must be added here, or building the view throws.
     */
    Severity severityOf(ProblemKind type) {
        switch (type) {
        case MISSING_BLOCK:
        case UNKNOWN_OPCODE:
        case UNKNOWN_TARGET:
        case CODE_RUNS_INTO_DATA:
            return Severity.ERROR;

        case SHARED_BLOCK:
        case UNUSED_BLOCK:
        case SYMBOL_INSIDE_ASMLINE:
            return Severity.WARNING;

        case UNUSED_NOP_BLOCK:
            return Severity.INFO;

        default: throw new RuntimeException();
        }
    }
}
