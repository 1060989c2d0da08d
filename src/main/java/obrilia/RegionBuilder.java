package obrilia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds a region graph out of a basic block graph.
 */
public class RegionBuilder {
    private final BlockContainer graph;

    public RegionBuilder(BlockContainer graph) {
        this.graph = graph;
    }

    /**
     * Reachability runs twice: once on the blocks, then on the new region graph.
     */
    public BlockContainer buildRegions() {
        // analyze reachability
        new ReachabilityAnalyzer(graph).analyze();
        // create a region for every block in the block container, but no inner regions
        BlockContainer container = createContainer();
        // perform reachability analysis for the region graph
        new ReachabilityAnalyzer(container).analyze();

        return container;
    }


    /**
     * Creates a new container and corresponding block regions for all blocks.
     *
     * @return the created region container
     */
    private BlockContainer createContainer() {
        // Region ids are dense and follow block order. Example: blocks 3, 7, 9 become regions 0,
        // 1, 2. The entry defaults to region 0 and is overridden when the entry block is found.
        BlockContainer container = new BuilderContainer(this);
        Map<Integer, Integer> map = new HashMap<>();
        container.setEntryBlockId(0);
        for (BasicBlock block : (List<BasicBlock>) graph.getBlocks()) {
            int size = map.size();
            map.put(block.index, size);
        }
        for (BasicBlock block : (List<BasicBlock>) graph.getBlocks()) {
            SortedSet<Integer> set = new TreeSet<>();
            for (int id : block.successors) {
                // Every successor must be a block of this graph, or unboxing the missing id
                // throws.
                set.add(map.get(id));
            }
            int intValue = map.get(block.index);
            Region region = new BlockRegion(intValue, set, container, graph, block.index);
            if (block.endsWithReturn()) {
                // If several blocks end with a return, the last one visited becomes the exit.
                container.setExitBlockId(region.id);
            }
            if (graph.getEntryBlockId() == block.index) {
                container.setEntryBlockId(region.id);
            }
        }
        return container;
    }
}
