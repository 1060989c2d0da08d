package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A block of asm lines as BlockSplitter cuts them. Its jump targets are set by FunctionBuilder;
 * after a ReachabilityAnalyzer run from this block, getReachedBlocks gives every block it reaches.
 */
public class SplitBlock extends BasicBlock2 {
    /**
     * The lines are in the order added; the first line's address becomes the parsed block's
     * address.
     */
    public final List<AsmLine> lines = new ArrayList<AsmLine>();
    /** Ids of the blocks that call this block as a function. */
    public final SortedSet<Integer> functionCallers = new TreeSet<Integer>();
    /**
     * Sorted and private; getSuccessors hands out copies, so callers cannot change it.
     */
    private final SortedSet<Integer> targets = new TreeSet<Integer>();

    /** Set by initialize(). */
    public boolean containsCode;
    public boolean containsData;
    /** True when the block holds code and every code line is a nop. */
    public boolean onlyNops;

    public SplitBlock(int index) {
        super(index);
    }

    public List<AsmLine> getLines() {
        return lines;
    }

    public void addLine(AsmLine line) {
        lines.add(line);
    }

    /** Sets the code, data and nop flags from the lines. */
    public void initialize() {
        containsCode = false;
        containsData = false;
        // With no code lines, nops stays true, so onlyNops must also check containsCode.
        boolean nops = true;
        for (AsmLine line : lines) {
            if (line.isData()) {
                containsData = true;
            } else {
                containsCode = true;
                // A single code line that is not a nop clears the flag; data lines never affect
                // it.
                if (!line.isNop())
                    nops = false;
            }
        }
        // An empty or data-only block is therefore not onlyNops.
        onlyNops = containsCode && nops;
    }

    /** The ids of the blocks this block jumps to or falls through to. */
    public void setTargets(SortedSet targets) {
        // The targets are replaced rather than extended, and the given set is copied.
        this.targets.clear();
        this.targets.addAll(targets);
    }

    /**
     * Translates the lines into the statements and jumps of a new block of the method, with the
     * same index.
     */
    public BasicBlock3 parse(BlockParser parser, MethodSignature signature, MethodEmitter emitter,
            MethodDecompiler decompiler, AsmProgram program, BinaryReader reader) {
        // An empty block gets a null address.
        final Address address = lines.isEmpty() ? null : lines.get(0).getAddress();
        // The block counts as the entry when its index matches the flow graph's entry id.
        final boolean isEntry = index == decompiler.getFlowGraph().getEntryBlockId();
        final BasicBlock3 block = new BasicBlock3(index, address, decompiler.getMethodInfo().getAddress(), isEntry,
                decompiler, program, emitter);
        block.callers = new HashSet();
        block.callers.add(decompiler);
        emitter.emitFunction(Progress.getFactory(), lines, block.statements, block.jumps, signature, program);
        return block;
    }

    @Override
    public SortedSet getSuccessors() {
        // A fresh copy is returned on every call.
        return new TreeSet<Integer>(targets);
    }

    @Override
    public void finish() {
    }

    @Override
    public void visit(BlockContainer container) {
    }

    public void emitTo(CodeWriter writer) {
        emitLabel(writer);
        for (AsmLine line : lines) {
            writer.printlnIndented(1, line.toString());
        }
    }

    @Override
    public void emitBody(CodeWriter writer, BlockContainer container) {
        emitTo(writer);
    }

    @Override
    public void emitTail(CodeWriter writer, BlockContainer container) {
        // Prints only the line count and the targets, not the lines themselves.
        writer.printlnIndented(0, "createBlock(" + index + ").lines(" + lines.size() + ").jumps(" + targets + ");");
    }

    @Override
    public String toString() {
        return "L" + index;
    }
}
