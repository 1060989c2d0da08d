package obrilia;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

public class ProgramDecompiler {
    private static final Logger log = Logger.forClass(ProgramDecompiler.class);
    private final Map<Address, FunctionStats> functionStats = new HashMap<Address, FunctionStats>();
    private final EventBus eventBus;
    private final File binaryFile;
    private final File projectFile;
    private final OutputFiles options;
    /**
     * Reassigned on every readBinary, together with database, which is taken from it.
     */
    private Disassembler program;
    private AsmProgram database;
    /**
     * Set when an excluded range is added; reload then clears the disassembler cache before
     * loading again.
     */
    private boolean dirty;
    /**
     * Null until analyzeCodeProblems runs, so any getter that reads it fails before the first
     * load.
     */
    private CodeProblemDetector analysis;
    private List functions;
    private final File debugOutput;
    /**
     * Passed to the image reader on each read; once enableCache sets it, nothing in this class
     * turns it off.
     */
    private boolean useCache;

    public ProgramDecompiler(@Nonnull EventBus eventBus, @Nonnull File binaryFile, @Nonnull File projectFile,
                             @Nonnull OutputFiles options) {
        // These null checks run only when assertions are enabled.
        assert eventBus != null;
        assert binaryFile != null;
        assert projectFile != null;
        assert options != null;
        this.eventBus = eventBus;
        this.binaryFile = binaryFile;
        this.projectFile = projectFile;
        this.options = options;
        // Resolved against the process's working directory, not the binary's folder.
        debugOutput = new File("decompiled.c").getAbsoluteFile();
    }

    private TaskRunner newAnalyzer() {
        return new TaskRunner(program, options);
    }

    /**
     * Must run off the Swing event thread. readBinary runs here, and reloadAndAnalyze reads the
     * binary again; the disassembler from that second read is the one used afterwards.
     */
    public void load() {
        assert !SwingUtilities.isEventDispatchThread();

        final long start = System.currentTimeMillis();
        final ProfileSection monitor = Progress.getFactory().createTracker("Analyzing binary", 1);
        eventBus.post(new TimestampedName(Severity.INFO, "Start loading '" + binaryFile + "'"));
        eventBus.post(new LoadingStartedEvent(this));

        readBinary();
        reloadAndAnalyze();
        // collectFunctions needs the splitter of the analysis created in the previous step, so
        // this order must be kept.
        createMethodCache();
        collectFunctions();

        eventBus.post(new LoadingFinishedEvent(this));
        eventBus.post(new TimestampedName(Severity.INFO, "Finished loading '" + binaryFile
                + "' in " + TimeUtils.elapsed(start)));
        monitor.finish(true);
    }

    public void reload() {
        assert !SwingUtilities.isEventDispatchThread();

        // The cache is cleared only when an excluded range was added since the last load.
        if (dirty) {
            program.clearCache();
            dirty = false;
        }
        load();
    }

    private void readBinary() {
        assert !SwingUtilities.isEventDispatchThread();

        final ProfileSection monitor = Progress.getFactory().createTracker("Reading binary", 1);
        // Opens the image with the current cache flag, then builds a new disassembler over it.
        final BinaryImage openImage = new BinaryFormatRegistry().openImage(binaryFile, useCache);
        program = new Disassembler(binaryFile, projectFile, options, openImage);
        database = program.getProgram();
        monitor.finish(true);
    }

    private void createMethodCache() {
        assert !SwingUtilities.isEventDispatchThread();

        final ProfileSection monitor = Progress.getFactory().createTracker("Creating method cache", 1);
        newAnalyzer().run();
        monitor.finish(true);
    }

    /**
     * Builds cross references from the analysis splitter and keeps the resulting constraint list,
     * which getFunctions returns.
     */
    private void collectFunctions() {
        final CrossReferenceBuilder finder = new CrossReferenceBuilder(analysis.getSplitter());
        finder.build();

        functions = finder.getConstraints();
    }

    /**
     * Caller links must exist before statistics, and statistics must exist before writeOutput
     * lists each function. The entry address, sections and function table all come from the
     * current disassembler.
     */
    private void analyzeCodeProblems() {
        final ProfileSection monitor = Progress.getFactory().createTracker("Finding code data problems", 1);
        this.analysis = new CodeProblemDetector(
                program.readAllLines(),
                program.getProgram(),
                program.getConfig().getEntryAddress(),
                new ExitLinePredicate(program.getSections()), program.getFunctionTable(), options);
        analysis.detect();
        linkCallers();
        computeFunctionStats();
        writeOutput();

        monitor.finish(true);
    }

    /**
     * Adds one entry per shared block id, keyed by the function symbol at that block's start
     * address; the symbol is created if absent. Two ids that map to the same address leave only
     * the later entry.
     */
    private void computeFunctionStats() {
        functionStats.clear();
        for (int blockId : analysis.getSharedBlockIds()) {
            final Address startAddress = analysis.getAddressMap().getBlock(blockId);
            final AsmOwner symbol = program.getFunctionTable()
                    .findOrCreateSymbol(startAddress, SymbolKind.FUNCTION);
            final FunctionStats stat = new FunctionStats(symbol);
            collectStatistics(stat, blockId);
            functionStats.put(symbol.getAddress(), stat);
        }
    }

    /**
     * Walks each block in the function's block set and tallies line kinds. Complexity is 1 plus
     * branch lines plus the extra arms of indexed jumps. Example: 2 branch lines and one indexed
     * jump with 5 operands give 4 targets and 3 extra compares, so complexity is 1+2+3 = 6.
     */
    private void collectStatistics(FunctionStats stats, int id) {
        final SortedSet<Integer> blockIds = analysis.getSharedBlocks().get(id);
        int branches = 0;
        int callBlocks = 0;
        int instructionCount = 0;
        int jumpCount = 0;
        int macroCount = 0;
        int libCallCount = 0;
        int compares = 0;

        for (int blockId : blockIds) {
            final SplitBlock block = analysis.getBlockContainer().getBlock(blockId);
            boolean hasCall = false;
            for (AsmLine line : block.lines) {
                if (line.isBranch()) {
                    ++branches;
                }
                if (line.getKind() == InstructionKind.IndexedJump) {
                    // The first operand is not a target, so the target count is the operand count
                    // minus one. An indexed jump with no targets is rejected, and each target
                    // beyond the first adds one decision.
                    final int targetCount = line.operands.length - 1;
                    if (targetCount == 0) {
                        throw new RuntimeException();
                    }
                    compares += targetCount - 1;
                }
                // A block adds one to callBlocks however many call or terminator lines it holds.
                if (line.isTerminator() || line.isCall()) {
                    hasCall = true;
                }
                // Normal, jump and call lines count as instructions; other kinds do not.
                if (line.getKind() == InstructionKind.Normal || line.isJump() || line.isCall()) {
                    instructionCount += 1;
                }
                if (line.isJump()) {
                    ++jumpCount;
                }
                // Library calls and macros are recognized by exact mnemonic, and only among normal
                // lines.
                if (line.getKind() == InstructionKind.Normal) {
                    if ("LIBCALL".equals(line.mnemonic)) {
                        ++libCallCount;
                    }
                    if ("macro".equals(line.mnemonic)) {
                        ++macroCount;
                    }
                }
            }
            if (hasCall) {
                ++callBlocks;
            }
        }

        assert callBlocks >= 0;
        stats.setComplexity(1 + branches + compares);
        stats.setInstructionCount(instructionCount);
        // The block count is the size of the block set, so it includes blocks with no counted
        // lines.
        stats.setBlockCount(blockIds.size());
        stats.setCallBlockCount(callBlocks);
        stats.setMacroCount(macroCount);
        stats.setJumpCount(jumpCount);
        stats.setLibCallCount(libCallCount);
    }

    /**
     * Reads the binary anew, so the analysis always works on a freshly built disassembler.
     */
    private void reloadAndAnalyze() {
        assert !SwingUtilities.isEventDispatchThread();

        readBinary();
        analyzeCodeProblems();
    }

    /**
     * Rebuilds predecessor and caller sets: both are cleared on every block first, so a repeated
     * analysis does not keep old links. Branch lines add the source block as a predecessor of each
     * target, call lines add it as a caller of each target, and a target index of -1 is skipped.
     */
    private void linkCallers() {
        final BlockContainer<SplitBlock> container = analysis.getBlockContainer();
        for (SplitBlock block : container.getBlocks()) {
            block.functionCallers.clear();
            block.predecessors.clear();
        }
        for (SplitBlock block : container.getBlocks()) {
            for (AsmLine line : block.lines) {
                if (line.isBranch()) {
                    for (int targetId : line.getTargetIndices()) {
                        if (targetId == -1)
                            continue;
                        container.getBlock(targetId).predecessors.add(block.index);
                    }
                } else if (line.isCall()) {
                    for (int targetId : line.getTargetIndices()) {
                        if (targetId == -1)
                            continue;
                        container.getBlock(targetId).functionCallers.add(block.index);
                    }
                }
            }
        }
    }

    /**
     * The range length is end minus start, so start 0x100 and end 0x180 give 0x80 bytes. An
     * overlap with any existing data range is rejected. Otherwise the range is stored, the model
     * is saved, and dirty is set so the next reload clears the cache.
     */
    public void addExcludedRange(Address start, Address end) throws AnalysisException {

        final DataRange range = new DataRange(start.address, end.address - start.address);
        for (AddressRangeInput entry : database.getDataRanges()) {
            if (range.overlaps(entry.getRange())) {
                throw new AnalysisException("The exclude (" + range + ") would overlap with " + entry.getRange());
            }
        }
        if (log.isDebugEnabled()) {
        }

        database.add(new AddressRangeInput(null, start, end));
        saveModel();
        dirty = true;
    }

    /**
     * Registers a code address. When a name is given, it parses a signature from the text d4, the
     * name and an empty parameter list, and attaches it at that address as user-entered.
     */
    public void addFunctionLabel(Address address, @Nullable String name) {
        database.add(new CodeAddressInput(null, address));
        if (name != null) {
            final MethodSignature signature = CSignatureParser.parseFunction("d4 " + name + "()", SymbolSource.USER_VIA_GUI);
            database.set(address, new SignatureInput(null, signature));
        }
        saveModel();
    }

    public AsmProgram getModel() {
        return database;
    }

    public BinaryReader getAddressSpace() {
        return program.getConfig().getImage();
    }

    /**
     * Returns the same reader as getAddressSpace.
     */
    public BinaryReader getImage() {
        return getAddressSpace();
    }

    public Context getSymbolTable() {
        return program.getSections();
    }

    /**
     * This getter and the analysis getters below read the last analysis.
     */
    public Set<Integer> getFunctionAddresses() {
        return analysis.getSharedBlockIds();
    }

    public BlockContainer getCallGraph() {
        return analysis.getBlockContainer();
    }

    public List getBlocks() {
        return analysis.getProblems();
    }

    public File getBinaryFile() {
        return binaryFile;
    }

    /**
     * Built from the binary's folder and name with .hws appended, independent of the projectFile
     * passed to the constructor.
     */
    public File getProjectFile() {
        return new File(binaryFile.getParent(), binaryFile.getName() + ".hws");
    }

    public Map<Integer, SortedSet<Integer>> getFunctionSizes() {
        return analysis.getSharedBlocks();
    }

    public SymbolTable getSymbolMap() {
        return program.getFunctionTable();
    }

    private void decompileFunction(AsmOwner symbol) {
        final DecompileResult result = new DecompileResult();
        final long start = System.currentTimeMillis();
        final List<MethodSignature> methodSignatures = (List<MethodSignature>) program.getMethodCache().get(symbol.getAddress());
        assert methodSignatures != null;
        // The number of cached signatures for this address is stored as the signature id.
        result.setSignatureId(methodSignatures.size());

        try {
            final FunctionStatsCollector collector = new FunctionStatsCollector(this, result);
            newAnalyzer().run(symbol.getAddress(), collector);
            eventBus.post(new TimestampedName(Severity.INFO, "Finished decompiling '" + symbol.getName() + "' at " +
                    symbol.getAddress() + " in " + TimeUtils.elapsed(start)));
        } catch (final Throwable e) {
            result.setException(e);
            eventBus.post(new TimestampedName(Severity.WARNING, "Decompiling of '" + symbol.getName() + "' at " +
                    symbol.getAddress() + " failed after " + TimeUtils.elapsed(start) + ": " + e.getMessage()));
        }
        functionStats.get(symbol.getAddress()).setResult(result);
        eventBus.post(new FunctionDecompiledEvent(symbol));
        eventBus.post(new GuiTarget(symbol.getAddress()));
        writeOutput();
    }

    private void writeOutput() {
        final long start = System.currentTimeMillis();
        final Set<Address> addresses = new TreeSet<Address>(functionStats.keySet());

        final PrintWriter writer;
        try {
            writer = new PrintWriter(new FileWriter(debugOutput));
        } catch (IOException e) {
            throw new RuntimeException("Failed to open " + debugOutput, e);
        }
        try {
            writer.print("// Decompiled by obrilia 1.3 (2012-09-28)\n\n");
            for (Address address : addresses) {
                final DecompileResult result = functionStats.get(address).getResult();
                final String functionName = program.getFunctionTable().findOrCreateSymbol(address, SymbolKind.FUNCTION)
                        .getName();
                if (result == null) {
                    writer.print("/* The function 0x" + address.toHexString() + " / " + functionName +
                            " is not yet decompiled */\n\n");
                } else if (result.getDecompiledFunction() == null) {
                    final Throwable error = result.getException();
                    writer.print("/* The decompilation of 0x" + address.toHexString() + " / " + functionName +
                            " failed: " + (error.getMessage() == null ? error : error.getMessage()) + " */\n\n");
                } else {
                    // Renders the method state that the collector stored at the start of the last
                    // pass.
                    writer.print(result.getCfg().render(new PrinterOptions(false, false, false)));
                }
            }
        } finally {
            FileUtils.closeQuietly(writer);
        }
        eventBus.post(new TimestampedName(Severity.INFO, "Wrote " + debugOutput + " in " + TimeUtils.elapsed(start)));
    }

    public void decompileAll(Set<AsmOwner> functions) {
        final ProfileSection monitor = Progress.getFactory()
                .createTracker("Decompiling " + (functions.size() == 1 ? "one function" : (functions.size() + " functions")),
                        functions.size());
        for (AsmOwner function : functions) {
            decompileFunction(function);
            monitor.advance(1);
        }
        monitor.finish();
    }

    /**
     * Returns one symbol per address in the method cache, sorted by AsmOwner.ORDER; missing
     * symbols are created in the function table along the way.
     */
    public SortedSet<AsmOwner> getSortedFunctions() {
        final SymbolTable symbolMap = getSymbolMap();
        final SortedSet<AsmOwner> result = new TreeSet<AsmOwner>(AsmOwner.ORDER);
        for (Address address : program.getMethodCache().getAddresses()) {
            result.add(symbolMap.findOrCreateSymbol(address, SymbolKind.FUNCTION));
        }
        return result;
    }

    /**
     * Throws when the symbol's address has no entry, and lists the known addresses in the message.
     */
    public FunctionStats getStats(AsmOwner node) {
        final FunctionStats result = functionStats.get(node.getAddress());
        if (result == null) {
            throw new RuntimeException("There is no function symbol " + node + "; have " + functionStats.keySet());
        }
        return result;
    }

    /**
     * Adds a global symbol record to the model; unlike addExcludedRange, addFunctionLabel and
     * renameFunction, it does not save.
     */
    public void setSymbolName(Address address, String newName) {
        assert address != null;
        assert newName != null;
        assert address.isValid();
        database.add(new GlobalSymbol(null, address.address, new TypedName(null, newName)));
    }

    public List getFunctions() {
        return functions;
    }

    /**
     * Looks the signature up by name and may return null; getFunctionNote below looks it up by
     * address.
     */
    @Nullable
    public MethodSignature findFunctionNote(AsmOwner owner) {
        return database.getSignature(owner.getName());
    }

    @Nonnull
    public MethodSignature getFunctionNote(AsmOwner owner) {
        final MethodSignature result = database.getSignature(owner.getAddress(), false);
        assert result != null;
        return result;
    }

    /**
     * When the signature has a new name, the old function symbol is replaced by a user-scoped one
     * at the same address. The old signature is still found by address, and the change is posted
     * to the bus but not saved.
     */
    public void setFunctionNote(AsmOwner owner, MethodSignature signature) {
        if (!(owner.getName().equals(signature.getName()))) {
            getSymbolMap().removeSymbol(owner);
            getSymbolMap().addSymbol(new AsmOwner(owner.getAddress(), signature.getName(),
                    SymbolKind.FUNCTION, SymbolScope.USER));
        }
        database.replace(getFunctionNote(owner), signature);
        eventBus.post(new FunctionSignatureChangedEvent(owner, signature));
    }

    /**
     * Renames in the model and saves at once.
     */
    public void renameFunction(AsmOwner symbol, String newName) {
        database.rename(symbol.getAddress(), newName);
        saveModel();
    }

    private void saveModel() {
        database.save();
        eventBus.post(new TimestampedName(Severity.INFO, "Saved '" + projectFile + "'"));
    }

    public String getFunctionLabel(AsmOwner node) {
        return database.getLabel(node.getAddress());
    }

    /**
     * Asks the format registry whether the binary file qualifies; the answer does not depend on
     * useCache.
     */
    public boolean hasCacheFile() {
        return new BinaryFormatRegistry().isBinary(binaryFile);
    }

    public void enableCache() {
        useCache = true;
    }
}
