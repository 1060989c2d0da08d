/*
 * Splits a list of assembly lines into basic blocks and groups those blocks into functions.
 * build() first collects every address that must begin a block: the image entry, the program's
 * function starts, FUNCTION symbols, variable targets, and call, jump and branch targets. A
 * BlockSplitter then cuts the lines at those addresses, and each block is linked to its branch
 * targets and its fall-through successor. A reachability analysis from each function entry block
 * then finds that function's blocks. writeToCache and the getters read what build stores in cfg,
 * functionEntries, functionBlocks, callers and numbering, so build must run first.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Try to identify basic blocks for start of functions.
 */
public class FunctionBuilder {
    private static final Logger LOG = Logger.getLogger(FunctionBuilder.class);
    private static final boolean DEBUG = false;

    // input
    private final AsmProgram graphContext;
    /**
     * The input assembly lines. They are scanned by collectJumpTargets and handed to the
     * BlockSplitter.
     */
    private final List blocks;
    /**
     * Address of the image entry. It always starts a block, and that block is always a function
     * entry.
     */
    private final Address entry;
    // output
    private BlockContainer cfg;
    /**
     * Sorted block indices of all function entry blocks. Both build and writeToCache visit them in
     * ascending order.
     */
    private SortedSet functionEntries;
    /** map of basic blocks, id -> set of basic block ids (nodes). */
    private Map functionBlocks;
    /** map of basic block id -> set of function entry blocks that contain it. */
    private Map callers;
    /**
     * Passed to the BlockSplitter unchanged.
     */
    private final AddressFilter cache;
    private final SymbolTable symbolTable;

    /**
     * Where to dump the results to. <code>null</code> for no dumping.
     */
    @Nullable
    private final OutputFiles dumpDir;
    /**
     * Address-to-block-index map produced by the splitter and exposed through getNumbering.
     */
    private BlockAddressMap numbering;

    /**
     * Only stores its arguments; nothing is computed until build is called.
     */
    public FunctionBuilder(List lines, AsmProgram graphContext, Address entry,
                           AddressFilter cache, SymbolTable symbolTable, @Nullable OutputFiles dumpDir) {
        this.graphContext = graphContext;
        this.blocks = lines;
        this.entry = entry;
        this.cache = cache;
        this.symbolTable = symbolTable;
        this.dumpDir = dumpDir;
    }

    public void build() {
        SortedSet funcStartSet = graphContext.getFunctionStarts();
        // Addresses of all FUNCTION symbols are merged into the function starts. This way they
        // both begin a block and become function entries further down.
        Set symbolAddrs = collectFunctionAddresses(symbolTable);
        funcStartSet.addAll(symbolAddrs);

        // create a list of all block start addresses
        SortedSet blockStarts = new TreeSet();
        // The image entry always begins a block, even if no line jumps or calls to it.
        blockStarts.add(entry);
        // contains all addresses called by function calls
        blockStarts.addAll(funcStartSet);
        // all variable targets -> blocks
        blockStarts.addAll(graphContext.getVariableTargets());
        // all direct jump targets -> blocks
        blockStarts.addAll(collectJumpTargets(blocks));
        // all branch targets -> blocks
        blockStarts.addAll(graphContext.getBranchTargets());
        // compute the constituents of each basic block
        BlockSplitter homer = new BlockSplitter(blocks, blockStarts, true, AddressFactory.create(0L), cache);
        // Cuts the lines at every address in blockStarts; the resulting block container and
        // address map are read below.
        homer.split();
        numbering = homer.getAddressMap();

        cfg = homer.getBlockContainer();
        if (dumpDir != null) {
            setDumpDir(dumpDir);
        }
        // The same map that was stored in numbering above.
        BlockAddressMap homerAMap = homer.getAddressMap();

        // Sets every block's targets before any function is analysed below, so each block's
        // successor set already includes its fall-through edge.
        addFallThroughEdges();

        // Block index of the image entry; it joins the call targets to form the set of function
        // entries.
        int entryBlk = homer.getAddressMap().getBlockIndex(entry);
        // set of start block of functions (add the entry point of the full image)
        functionEntries = new TreeSet(collectCallTargets());
        functionEntries.add(entryBlk);
        for (Address addr : (SortedSet<Address>) funcStartSet) {
            Integer blk = homerAMap.getBlockIndex(addr);
            // Every function start address was put into blockStarts above, so the splitter began a
            // block there and the lookup finds an index.
            assert blk != null;
            functionEntries.add(blk);
        }

        // spawn and analyze functions
        functionBlocks = new HashMap();
        // Every block index is given an empty set first, so the per-function loop below can add to
        // callers.get(blk) without a null check.
        callers = new HashMap();
        for (Integer blkId : (Set<Integer>) homerAMap.getBlockIndices()) {
            callers.put(blkId, new TreeSet());
        }
        // The tracker counts one step per function entry.
        ProfileSection progress = Progress.getFactory().createTracker("Combining " + cfg.getBlocks().size() + " blocks to functions", functionEntries.size());
        for (Integer fblk : (SortedSet<Integer> )functionEntries) {
            assert fblk >= 0;
            analyzeFunction(fblk);
            SplitBlock fblkn = (SplitBlock) cfg.getBlock(fblk);
            // A function's body is its entry block plus every block reached from it. For entry 5
            // reaching blocks 6 and 7, functionBlocks maps 5 to {5, 6, 7}, and the callers sets of
            // blocks 6 and 7 each gain 5. A block reached from two entries lists both of them.
            SortedSet functionBlks = new TreeSet(fblkn.getReachedBlocks());
            functionBlks.add(fblk);
            functionBlocks.put(fblk, functionBlks);
            for (Integer blk : (SortedSet<Integer>) functionBlks) {
                ((SortedSet)callers.get(blk)).add(fblk);
            }
            progress.advance(1);
        }
        progress.finish(true);
    }

    /**
     * Collects the address of each symbol of kind FUNCTION; the HashSet collapses duplicates.
     */
    private Set collectFunctionAddresses(SymbolTable symbolTable) {
        Set result = new HashSet();
        Set functions = symbolTable.find(SymbolFilter.create().withKind(SymbolKind.FUNCTION));
        for(AsmOwner fn : (Set<AsmOwner>) functions) {
            result.add(fn.getAddress());
        }
        return result;
    }

    /**
     * Requires build to have run. For each function entry, the lines of all its blocks are joined
     * in ascending block order. The result is stored under the address of the entry block's first
     * line. A function whose blocks hold no lines at all is not stored.
     */
    public void writeToCache(MethodCache cache0) {
        ProfileSection progress = Progress.getFactory().createTracker("Writing " + functionEntries.size() + " methods to cache", functionEntries.size());
        for (Integer fblk : (SortedSet<Integer>) functionEntries) {
            SplitBlock fblkn = (SplitBlock) cfg.getBlock(fblk);
            List entry = new ArrayList();
            for(Integer i : (SortedSet<Integer>) functionBlocks.get(fblk)) {
                SplitBlock nb = (SplitBlock) cfg.getBlock(i);
                entry.addAll(nb.lines);
            }
            if(!entry.isEmpty()) {
                cache0.put(((AsmLine)fblkn.lines.get(0)).getAddress(), entry);
            }
            progress.advance(1);
        }
        progress.finish();
    }

    public void setDumpDir(OutputFiles dir) {
    }

    private void analyzeFunction(int index) {
        new ReachabilityAnalyzer(cfg, index).analyze();
    }

    /**
     * Gathers the target block indices of every call line in every block. The value -1 is dropped
     * afterwards, so it never becomes a function entry.
     */
    private Set collectCallTargets() {
        Set targets = new HashSet();
        for(BasicBlock2 n : (List<SplitBlock>) cfg.getBlocks()) {
            for (AsmLine line : (List<AsmLine>) ((SplitBlock)n).lines) {
                if (line.isCall()) {
                    targets.addAll(line.getTargetBlocks());
                }
            }
        }
        targets.remove(-1);
        return targets;
    }

    /**
     * Sets the jump targets of each block and adds the following block
     * where the last line is neither a return nor a jump.
     */
    private void addFallThroughEdges() {
        // highest block index, used to detect the last block
        int maxIndex = -1;
        // The highest block index marks the last block, which has no following block to fall
        // through to. With no blocks at all, maxIndex stays -1.
        for(BasicBlock2 bb : (List<SplitBlock>) cfg.getBlocks()) {
            maxIndex = Math.max(maxIndex, bb.index);
        }
        for(SplitBlock n : (List<SplitBlock>) cfg.getBlocks()) {
            // A sorted set keeps the targets unique and ordered. Branch lines anywhere in the
            // block contribute, not only the last line.
            SortedSet uniqueCandidates = new TreeSet();
            for (AsmLine line : (List<AsmLine>)n.lines) {
                if (line.isBranch()) {
                    uniqueCandidates.addAll(line.getTargetBlocks());
                }
            }

            // Each block must hold at least one line, because its last line decides whether the
            // block falls through.
            AsmLine lastLine = (AsmLine) n.lines.get(n.lines.size()-1);
            // Only a block whose last line is neither a return, nor a jump, nor terminated gets a
            // fall-through edge.
            if(!lastLine.isReturn() && !lastLine.isJump() && !lastLine.isTerminated()) {

                boolean lastBlock = n.index == maxIndex;
                if(lastBlock) {
                    LOG.log("The last line of the last block " + n.index + " is not a return or jump. Probably a data area.");
                } else {
                    int expectedIndex = n.getIndex() + 1;
                    // skip over gaps in the block numbering
                    int nextBlockIndex = expectedIndex;
                    // Block indices may have gaps, so the search moves upwards to the next index
                    // that exists. If block 4 falls through, block 5 does not exist and block 6
                    // does, the edge goes to 6 and the gap is logged. The assertion caps the
                    // search at twice the block count.
                    while(!cfg.hasBlock(nextBlockIndex)) {
                        assert nextBlockIndex < cfg.getBlocks().size() * 2;
                        nextBlockIndex++;
                    }

                    if(expectedIndex != nextBlockIndex) {
                        LOG.log("The last line of block " + n.index +
                          " is not a return or jump. There is a gap in the blocks and" +
                          " instead of block " + expectedIndex + " the block " + nextBlockIndex
                          + " is called.");
                    }

                    uniqueCandidates.add(nextBlockIndex);
                }
            }
            // The block's targets are replaced by the collected set of branch and fall-through
            // indices.
            n.setTargets(uniqueCandidates);
        }
    }

    /**
     * Collect the target addresses of all call and jump lines.
     */
    private Set collectJumpTargets(List lines) {
        // Returns addresses, not block indices. build adds them to the block starts, so every
        // call, jump or branch target begins a block.
        Set set = new HashSet();
        for (AsmLine line : (List<AsmLine>) lines) {
            if (line.isCall() || line.isBranch()) {
                for (Address addr : line.getTargetsList()) {
                    set.add(addr);
                }
            }
        }
        return set;
    }

    /**
     * These getters return null until build has run.
     */
    public BlockContainer getBlocks() {
        return cfg;
    }

    /**
     * Maps each block index to the sorted entry indices of the functions that contain that block.
     */
    public Map getCallerMap() {
        return callers;
    }

    public Map getFunctionBlocks() {
        return functionBlocks;
    }

    public BlockAddressMap getNumbering() {
        return numbering;
    }
}
