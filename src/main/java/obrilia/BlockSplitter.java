package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Splits a list of asm lines into one or more basic blocks. It is done by following linear
 * execution of the program and by respecting the labels which mark jmp targets.
 */
public class BlockSplitter {
    /**
     * Stays null, so checkTrace never logs; setting an address here traces where that address
     * enters the block starts.
     */
    private static final Address traceAddress = null;
    public static final AddressFilter acceptAll = new AcceptAllFilter();
    private static final Logger logger = Logger.getLogger(BlockSplitter.class);

    /**
     * The asm lines in order of execution.
     */
    private final List asmLines;
    /**
     * Additional addresses where blocks start.
     */
    private final SortedSet extraAddresses;
    /**
     * Used as first block start if the address of the first asm line lies before it.
     */
    private final Address startAddress;
    /**
     * Only asm lines and block starts accepted by this filter are split into blocks.
     */
    private final AddressFilter addressFilter;
    /**
     * Whether the referenced addresses of data references are collected as block starts too.
     */
    private final boolean keepData;
    /**
     * Maps the block ids to the addresses where the blocks start.
     */
    private BlockAddressMap addressMap;
    /**
     * All blocks.
     */
    private BlockContainer blockContainer;
    /**
     * The current profiler.
     */
    private final ProgressFactory profiler;

    public BlockSplitter(List asmLines, SortedSet extraAddresses, boolean keepData, Address startAddress, AddressFilter addressFilter) {
        this.asmLines = asmLines;
        this.extraAddresses = extraAddresses;
        this.startAddress = startAddress;
        this.addressFilter = addressFilter;
        this.keepData = keepData;
        this.profiler = Progress.getFactory();
    }

    /**
     * Order matters: starts are filtered before the map is built, and the blocks are built before
     * they are initialized.
     */
    public void split() {
        ProfileSection section = Progress.getFactory().createTracker("Split asm lines into blocks", 1);
        SortedSet addrSet = collectBlockStarts();
        checkTrace(addrSet, "collected addresses");
        checkTrace(extraAddresses, "extra addresses");
        addrSet.addAll(extraAddresses);
        // Filter out the addresses which are not in the address filter scope.
        SortedSet blockStarts = filterAddresses(addrSet);
        List lineAddresses = collectLineAddresses(asmLines);
        AddressList addrList = new AddressList(lineAddresses);
        // Build up the map necessary for splitting up the lines.
        this.addressMap = new BlockAddressMap(blockStarts, addrList);
        // Create the blocks. The asm lines access the addressMap if necessary.
        blockContainer = createBlocks(addressMap);
        // Complete the initialization of the blocks.
        initBlocks(blockContainer);
        section.close(true);
    }

    /**
     * Collects all the addresses of each asm line.
     */
    private List collectLineAddresses(List asmLines) {
        List lineAddresses = new ArrayList();
        for (Object asmLine : asmLines) {
            AsmLine line = (AsmLine) asmLine;
            Address address = line.getAddress();
            lineAddresses.add(address);
        }
        return lineAddresses;
    }

    /**
     * Collects the addresses referenced by the asm lines and the addresses where the
     * control flow implicitly starts a new block.
     *
     * @return All addresses where blocks must start.
     */
    private SortedSet collectBlockStarts() {
        SortedSet tmpSet = new TreeSet();
        SortedSet implicitTargets = new TreeSet();
        Address currStart;
        // The first block starts at the first asm line the filter accepts, or at the start address if the line lies before it.
        int first = 0;
        while (!addressFilter.accepts(((AsmLine) asmLines.get(first)).getAddress())) first++;
        currStart = ((AsmLine) asmLines.get(first)).getAddress();
        // A first line before startAddress moves the first block start forward to startAddress.
        if (currStart.isBefore(startAddress)) currStart = startAddress;
        tmpSet.add(currStart);
        // Collect all referenced addresses from the asm lines.
        for (int i = 0; i < asmLines.size(); i++) {
            AsmLine line = (AsmLine) asmLines.get(i);
            // Data references add block starts only when keepData is set.
            if (line.hasReferences() && (keepData || !line.isDataReference())) {
                for (Object o : line.getReferencedAddresses()) {
                    Address addr = (Address) o;
                    tmpSet.add(addr);
                }
            }
            // The last line has no successor and so never adds an implicit start.
            if (i < asmLines.size() - 1) {
                AsmLine succ = (AsmLine) asmLines.get(i + 1);
                boolean isBranch =
                        // Return instructions and terminated lines end a block.
                        line.isReturn() || line.isTerminated()
                                // Jumps end a block unless a branch follows, so the jumps of a
                                // block are the run of branches at its end.
                                || line.isBranch() && !succ.isBranch()
                                // Data followed by non-data ends a block.
                                || line.isData() && !succ.isData();
                if (isBranch) {
                    Address address = succ.getAddress();
                    // A label address with subIndex 0 is normalized to a plain address of the same
                    // value, so it matches the line address.
                    if (address.isLabel() && address.subIndex == 0) {
                        address = AddressFactory.create(address.value);
                    }
                    implicitTargets.add(address);
                }
            }
            checkTrace(tmpSet, "labels of " + line);
            checkTrace(implicitTargets, "implicit of " + line);
        }
        SortedSet addrSet;
        addrSet = new TreeSet();
        addrSet.addAll(tmpSet);
        addrSet.addAll(implicitTargets);
        return addrSet;
    }

    private void checkTrace(Collection set, String txt) {
        if (traceAddress != null && set.contains(traceAddress)) {
            logger.warn("found trace address " + traceAddress + " in " + txt + ".");
        }
    }

    /**
     * Completes the initialization of all blocks in the container.
     *
     * @param container The block container.
     */
    private void initBlocks(BlockContainer container) {
        ProfileSection section = profiler.startSection("init blocks", container.getBlocks().size());
        for (Object o : container.getBlocks()) {
            SplitBlock b = (SplitBlock) o;
            b.initialize();
            section.step(1);
        }
        section.finish();
    }

    /**
     * Each accepted line goes to the block opened by the most recent block start; lines before the
     * first start fail the assertion.
     */
    private BlockContainer createBlocks(BlockAddressMap addressMap) {
        // Temporary container for the split blocks.
        BlockContainer container = new SplitBlockContainer(this);

        // Create blocks which cover the asm lines.
        ProfileSection section = profiler.startSection("create blocks", this.asmLines.size());

        SplitBlock pending = null;
        // The following line groups work on the same block.
        for (Object asmLine1 : asmLines) {
            AsmLine asmLine = (AsmLine)asmLine1;
            section.step(1);
            // Skip the lines which are not in our scope.
            if (!addressFilter.accepts(asmLine.getAddress())) {
                continue;
            }
            // If this line is a block start create a new block.
            Address addr = asmLine.getAddress();
            if (addressMap.containsBlock(addr)) {
                int nextIndex = addressMap.getId(addr);
                pending = new SplitBlock(nextIndex);
                // A repeated id keeps the first block in the container, and pending continues with
                // that block, so its lines still reach the container.
                if (container.containsBlock(nextIndex)) {
                    logger.warn("Container already contains L" + nextIndex + " from " + addr + " for " + asmLine);
                    pending = (SplitBlock) container.getBlock(nextIndex);
                } else {
                    container.addBlock(pending);
                }
            }
            // Make the asm lines use the address map.
            asmLine.useAddressMap(addressMap);
            assert pending != null : "There is no block for adding " + asmLine;
            pending.addLine(asmLine);
            if (logger.isDebugEnabled()) {
            }
        }
        section.finish();
        // Every block start of the address map should have a block.
        for (Integer i : (Set<Integer>) addressMap.getIds()) {
            int index = i;
            if (!container.containsBlock(index)) {
                SortedSet<Integer> ids = new TreeSet<Integer>();
                for (Object o : container.getBlocks()) {
                    SplitBlock block = (SplitBlock) o;
                    ids.add(block.index);
                }
                // Reached only when assertions are enabled.
                assert false : "The address " + addressMap.getBlock(index) + " with id " + index + " is a jump " +
                        "target but no block starting with this address was found during the splitting. Ids of " +
                        "block container = " + ids + " ids in address map " + addressMap.getIds();
            }
        }
        return container;
    }

    /**
     * Filters out all addresses which are not accepted by the address filter.
     *
     * @param blockStarts The candidate block starts.
     * @return The accepted block starts.
     */
    private SortedSet filterAddresses(SortedSet blockStarts) {
        SortedSet filtered = new TreeSet();
        Iterator iter = blockStarts.iterator();
        while (iter.hasNext()) {
            Address address = (Address) iter.next();
            if (this.addressFilter.accepts(address)) filtered.add(address);
            else {
                logger.info("Address " + address + " is excluded by the address filter. Maybe outside text section?");
            }
        }
        return filtered;
    }

    public BlockContainer getBlockContainer() {
        return blockContainer;
    }

    public BlockAddressMap getAddressMap() {
        return addressMap;
    }
}
