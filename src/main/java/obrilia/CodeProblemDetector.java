package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Splits the asm lines into blocks and searches them for problems like unknown opcodes,
 * unknown jmp targets, missing, unused or shared blocks.
 *
 */
public class CodeProblemDetector {
    /**
     * The complete program.
     */
    private final AsmProgram program;
    /**
     * The asm lines contained in the range which should be split.
     */
    private final List asmLines;
    /**
     * The address where to start the code scan.
     */
    private final Address entryAddress;
    /**
     * The address filter passed to the function builder.
     */
    private final AddressFilter addressFilter;
    /**
     * The symbol table.
     */
    private final SymbolTable symbolTable;
    /**
     * The function builder splits the given asm lines into blocks.
     */
    private FunctionBuilder splitter;
    /**
     * The block container resulting from the splitting.
     */
    private BlockContainer<SplitBlock> blockContainer;
    /**
     * Passed to the function builder.
     */
    private final OutputFiles reporter;
    /**
     * The found problems.
     */
    private List problems;

    /**
     * Creates a new detector.
     *
     * @param asmLines The input asm lines.
     * @param program The complete program.
     * @param entryAddress The first address in the code analysis.
     * @param addressFilter The address filter.
     * @param symbolTable The table holding the known symbols.
     * @param reporter Must not be null.
     */
    public CodeProblemDetector(List asmLines, AsmProgram program, Address entryAddress, AddressFilter addressFilter, SymbolTable symbolTable, OutputFiles reporter) {
        assert reporter != null;
        this.program = program;
        this.asmLines = asmLines;
        this.entryAddress = entryAddress;
        this.addressFilter = addressFilter;
        this.symbolTable = symbolTable;
        this.reporter = reporter;
    }

    /**
     * Builds the blocks first; every find step reads blockContainer or splitter and appends to a
     * new list, so repeated calls replace earlier results.
     */
    public void detect() {
        this.splitter = new FunctionBuilder(this.asmLines, this.program, this.entryAddress, addressFilter, symbolTable, reporter);
        this.splitter.build();
        this.blockContainer = splitter.getBlocks();
        // Find problems
        ProfileSection section = Progress.getFactory().createTracker("Detect code-data problems", 1);
        this.problems = new ArrayList();
        findUnknownOpcodes(problems);
        findCodeIntoData(problems);
        findUnknownTargets(problems);
        findMissingBlocks(problems);
        findUnusedBlocks(problems);
        detectSymbolProblems(problems);
        section.finish(true);
    }

    /**
     * Reports a symbol whose address falls strictly inside a range that begins with a code line; a
     * symbol at the range start is fine.
     */
    private void detectSymbolProblems(List problems) {
        RangeTree ranges = collectRanges();
        for (Object o : symbolTable.getSymbols()) {
            AsmOwner owner = (AsmOwner) o;
            Address symbolAddress = owner.getAddress();
            assert symbolAddress.isAbsolute();
            DataRange range = ranges.find(symbolAddress.value);
            if (range != null && symbolAddress.value != range.getStart()) {
                AsmLine firstLine = (AsmLine) ((List) range.payload).get(0);
                if (firstLine.isCode()) {
                    problems.add(new CodeProblem(
                            ProblemKind.SYMBOL_INSIDE_ASMLINE,
                            firstLine,
                            "The symbol " + StringUtil2.escape(owner.getName()) + "(" + owner.getAddress() +
                            ") lies inside an assembler line"
                    ));
                }
            }
        }
    }

    /**
     * Absolute lines become one-line ranges. A relative line with subIndex 0 whose parent also has
     * subIndex 0 opens a group, and the group is closed when a subIndex 0 line from another
     * segment follows.
     */
    private RangeTree collectRanges() {
        List dataRanges = new ArrayList();
        List currentLines = new ArrayList();
        for (Object asmLine1 : asmLines) {
            AsmLine asmLine = (AsmLine) asmLine1;
            Address address = asmLine.getAddress();
            // A pending group is closed when a line of another segment starts.
            if (!currentLines.isEmpty()) {
                if (address.subIndex == 0 && ((AsmLine)currentLines.get(0)).getAddress().getSegment() != address.getSegment()) {
                    dataRanges.add(groupRange(currentLines));
                    currentLines.clear();
                } else currentLines.add(asmLine);
            }
            if (address.isAbsolute()) {
                assert currentLines.isEmpty();
                DataRange range = new DataRange(address.value, asmLine.getSize(), FileUtils.listOf(asmLine));
                dataRanges.add(range);
            } else if (address.subIndex == 0 && address.getParent().subIndex == 0) {
                assert currentLines.isEmpty();
                currentLines.add(asmLine);
            }
        }
        if (!currentLines.isEmpty()) {
            dataRanges.add(groupRange(currentLines));
        }
        return new RangeTree(dataRanges);
    }

    /** The range of a group of lines, from its first line to the furthest line end. */
    private DataRange groupRange(List lines) {
        Address rangeBegin = ((AsmLine) lines.get(0)).getAddress();
        // Length is end minus begin, for example begin 0x100 and a furthest line end of 0x10C
        // give 12.
        return new DataRange(rangeBegin.value, maxRangeEnd(lines) - rangeBegin.value, new ArrayList(lines));
    }

    /**
     * Uses only lines with subIndex 0; for example lines at 0x100 of size 4 and 0x104 of size 8
     * give 0x10C.
     */
    private long maxRangeEnd(List asmLines) {
        long max = Long.MIN_VALUE;
        for (Object asmLine1 : asmLines) {
            AsmLine asmLine = (AsmLine) asmLine1;
            if (asmLine.getAddress().subIndex == 0) {
                max = Math.max(max, asmLine.getAddress().value + asmLine.getSize());
            }
        }
        assert max != Long.MIN_VALUE;
        return max;
    }

    private void findUnknownTargets(List problems) {
        for (Object asmLine1 : asmLines) {
            AsmLine asmLine = (AsmLine) asmLine1;
            if (asmLine.isBranch()) {
                List targets = asmLine.getUnknownTargets();
                if (!targets.isEmpty()) {
                    CodeProblem problem = new CodeProblem(
                            ProblemKind.UNKNOWN_TARGET,
                            asmLine,
                            "The address(es) " + targets + " are unknown.");
                    problems.add(problem);
                }
            }
        }
    }

    /**
     * Ids are processed in ascending order so that the trackers can merge consecutive ids into
     * ranges.
     */
    private void findUnusedBlocks(List problems) {
        Map<Integer, SortedSet<Integer>> callers = splitter.getCallerMap();
        SortedSet<Integer> allKeys = new TreeSet<Integer>(callers.keySet());

        UnusedBlockTracker unusedTracker = new UnusedBlockTracker(problems);
        SharedBlockTracker sharedTracker = new SharedBlockTracker(problems);

        for (int id : allKeys) {
            SortedSet<Integer> callerSet = callers.get(id);
            int size = callerSet.size();
            // Blocks with exactly one caller are skipped completely and do not flush either
            // tracker, so a range can continue across them.
            if (size == 0 || size > 1) {
                SplitBlock isolatedBlock = (SplitBlock) blockContainer.getBlock(id);
                AsmLine firstInstruction = (AsmLine) isolatedBlock.lines.get(0);
                if (size == 0) {
                    // Unused data-only blocks are not reported.
                    assert isolatedBlock.containsCode || isolatedBlock.containsData;
                    if (isolatedBlock.containsCode) {
                        if (isolatedBlock.onlyNops) {
                            problems.add(new CodeProblem(ProblemKind.UNUSED_NOP_BLOCK,
                                    firstInstruction,
                                    Collections.singletonList(id),
                                    "The block L" + id + " is unused but contains only nops."));
                        } else {
                            unusedTracker.addBlock(firstInstruction, id);
                        }
                    }
                } else unusedTracker.flushRange();
                if (size > 1) {
                    sharedTracker.addBlock(firstInstruction, id, callerSet);
                } else sharedTracker.flushRange();
            }
        }
        // Final flush reports the last open range of each tracker.
        unusedTracker.flushRange();
        sharedTracker.flushRange();
    }

    private void findMissingBlocks(List problems) {
        for (Object asmLine1 : asmLines) {
            AsmLine asmLine = (AsmLine) asmLine1;
            if (asmLine.isDataReference() || asmLine.isBranch()) {
                for (Integer i : (List<Integer>) asmLine.getTargetBlockIds()) {
                    int id = (int) i;
                    if (!blockContainer.containsBlock(id)) {
                        problems.add(new CodeProblem(ProblemKind.MISSING_BLOCK, asmLine, "Unknown block " + id));
                    }
                }
            }
        }
    }

    /**
     * The last line has no successor and is never checked.
     */
    private void findCodeIntoData(List problems) {
        for (int i = 0; i < asmLines.size() - 1; i++) {
            AsmLine asmLine = (AsmLine) asmLines.get(i);
            if (!asmLine.isData() && !asmLine.isUnknownOpcode() && !asmLine.isReturn()) {
                AsmLine nextInstruction = (AsmLine) asmLines.get(i + 1);
                if (nextInstruction.isData()) {
                    problems.add(new CodeProblem(ProblemKind.CODE_RUNS_INTO_DATA, asmLine, "Code runs into data"));
                }
            }
        }
    }

    private void findUnknownOpcodes(List problems) {
        for (Object asmLine1 : asmLines) {
            AsmLine asmLine = (AsmLine) asmLine1;
            if (asmLine.isUnknownOpcode()) {
                problems.add(new CodeProblem(ProblemKind.UNKNOWN_OPCODE, asmLine, "Unknown opcode"));
            }
        }
    }

    public Set<Integer> getSharedBlockIds() {
        return splitter.getFunctionBlocks().keySet();
    }

    public Map<Integer, SortedSet<Integer>> getSharedBlocks() {
        return splitter.getFunctionBlocks();
    }

    /**
     * Returns the address map of the function builder.
     *
     * @return The address map.
     */
    public BlockAddressMap getAddressMap() {
        return splitter.getNumbering();
    }

    /**
     * Returns the problems detected by <code>detect</code>.
     *
     * @return A list of CodeProblems.
     */
    public List getProblems() {
        return problems;
    }

    /**
     * Gets all the basic blocks found during the splitting.
     * @return A container holding all the basic blocks.
     */
    public BlockContainer<SplitBlock> getBlockContainer() {
        return blockContainer;
    }

    /**
     * Returns the function builder used for analyzing the block container.
     * @return The function builder which has been used after calling <code>detect</code>.
     */
    public FunctionBuilder getSplitter() {
        return splitter;
    }
}
