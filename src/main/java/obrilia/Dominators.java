package obrilia;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Computed dominators.
 */
public class Dominators {
    private static final Logger LOG = Logger.getLogger(Dominators.class);
    private static final boolean DEBUG = false;

    // input
    private final BlockContainer cfg;
    // output

    private Map idom;
    private Map ipostdom;
    // internal

    private final Set blockIds;
    // dominators: the set of dominators for each basic block
    private Map dominators;
    // the set of post-dominators for each basic block
    private Map postDominators;


    /**
     * Block ids are collected once here, so blocks added to the input afterwards are not seen by
     * any later query.
     */
    public Dominators(BlockContainer cfg) {
        this.cfg = cfg;
        this.blockIds = collectBlockIds();
    }

    /**
     * Fills both dominator maps and both immediate maps; every getter below throws or returns null
     * until this has run.
     */
    public void compute() {
        int entryBlock = cfg.getEntryBlockId();
        dominators = computeDominators(entryBlock);
        // The entry block gets no idom entry, so getIdom on it throws.
        idom = computeIdom(blockIds, dominators, entryBlock);
        if(LOG.isEnabled()) {
            for (Map.Entry e : (Set<Map.Entry>) idom.entrySet()) {
            }
        }

        int exitBlock = cfg.getExitBlockId();
        postDominators = computePostDominators(exitBlock);
        // The exit block gets no immediate post-dominator entry, so getIpostdom on it throws.
        ipostdom = computeIdom(blockIds, postDominators, exitBlock);
        if(LOG.isEnabled()) {
            for (Map.Entry e : (Set<Map.Entry>) ipostdom.entrySet()) {
            }
        }
    }

    /**
     * Iterative data-flow solution: every block starts dominated by all blocks and sets only
     * shrink until no set changes.
     */
    private Map computeDominators(int entry) {
        Map map = new HashMap();
        // fill in map
        for(int blockId : (Set<Integer>) blockIds) {
            // Starting from the full set makes each intersection below begin as the top element of
            // the lattice.
            Set foo = new TreeSet();
            foo.addAll(blockIds);
            map.put(blockId, foo);
        }

        // fix entry point
        Set s = new TreeSet();
        s.add(entry);
        // The entry is dominated only by itself; this seed is what the other sets shrink towards.
        map.put(entry, s);

        // fixed point iterations
        boolean changed;
        do {
            changed = false;
            for (int n : (Set<Integer>) blockIds) {
                // The entry's set is fixed, so it is never recomputed.
                if(n == entry)
                    // not the entry
                    continue;

                // A block with no neighbours keeps the full set plus itself, so blocks cut off
                // from the seed stay dominated by everything.
                Set newSet = new TreeSet();
                newSet.addAll(blockIds);
                for (int p : (SortedSet<Integer>) cfg.getBlock(n).predecessors) {
                    // preds of n
                    newSet = SetOps.intersection(newSet, (Set) map.get(p));
                }
                // add n to the set
                newSet.add(n);
                // TreeSet equality is by content, so the loop ends once a full pass leaves every
                // set unchanged.
                if (!newSet.equals(map.get(n)))
                    changed = true;
                map.put(n, newSet);
            }
        } while(changed);
        return map;
    }

    /**
     * Same fixed-point scheme as computeDominators, seeded at the exit block instead of the entry.
     */
    private Map computePostDominators(int exit) {
        Map map = new HashMap();
        // fill in map
        for(int blockId : (Set<Integer>) blockIds) {
            Set foo = new TreeSet();
            foo.addAll(blockIds);
            map.put(blockId, foo);
        }

        // fix exit point
        Set s = new TreeSet();
        s.add(exit);
        // The exit is post-dominated only by itself.
        map.put(exit, s);

        // fixed point iterations
        boolean changed;
        do {
            changed = false;
            for (int n : (Set<Integer>) blockIds) {
                if(n == exit)
                    // not the exit node
                    continue;

                Set newSet = new TreeSet();
                newSet.addAll(blockIds);
                for (int p : (SortedSet<Integer>) cfg.getBlock(n).successors) {
                    // succs of n
                    newSet = SetOps.intersection(newSet, (Set) map.get(p));
                }
                // add n to the set
                newSet.add(n);
                if (!newSet.equals(map.get(n)))
                    changed = true;
                map.put(n, newSet);
            }
        } while(changed);
        return map;
    }

    /**
     * Compute the immediate dominator and put it into a map.
     *
     * @return map
     */
    private Map computeIdom(Set blockIds, Map dominators, int entry) {
        Map map = new HashMap();
        for (int n : (Set<Integer>) blockIds) {
            if(n == entry)
                continue;

            // for each dominator that is not n
            Set dds = new TreeSet();
            dds.addAll((Collection) dominators.get(n));
            // The block dominates itself, so it is removed to leave only strict dominators.
            dds.remove(n);
            // p is the candidate of the idom
            for(Integer p : (Set<Integer>) dds) {
                boolean found = true;
                for(int q : (Set<Integer>) dds) {
                    // Example: dds = {0, 3} with dominators(3) = {0, 3}; candidate 3 passes
                    // because 3 is dominated by 0, while candidate 0 fails because dominators(0)
                    // lacks 3.
                    if(!p.equals(q) && !((Set) dominators.get(p)).contains(q)) {
                        found = false;
                        break;
                    }
                }
                if(found) {
                    // okay!
                    map.put(n, p);
                    // Only the first match is kept; with proper dominator sets only one candidate
                    // can pass.
                    break;
                }
            }
        }
        return map;
    }

    private Set collectBlockIds() {
        Set s = new TreeSet();
        for(BasicBlock2 blk : (List<BasicBlock2>) cfg.getBlocks()) {
            s.add(blk.index);
        }
        return s;
    }

    /**
     * Get the basic block that immediately post dominates
     * the given basic block.
     */
    public int getIpostdom(int block) {
        Integer p = (Integer) ipostdom.get(block);
        if(p == null) {
            dumpDominators(System.err);
            throw new RuntimeException("Could not find " + block);
        }
        return p;
    }

    private void dumpDominators(PrintStream s) {
        s.println("idom="+idom);
        s.println("ipostdom="+ipostdom);
        for(Map.Entry e : (Set<Map.Entry>) dominators.entrySet()) {
            s.println("  dominatorsOf("+e.getKey()+") = " + e.getValue());
        }
        for(Map.Entry e : (Set<Map.Entry>) postDominators.entrySet()) {
            s.println("  post-dominatorsOf("+e.getKey()+") = " + e.getValue());
        }
    }

    /**
     * Throws for the entry block and for any block outside the id set.
     */
    public int getIdom(int block) {
        Integer p = (Integer) idom.get(block);
        if(p == null) {
            throw new RuntimeException("Could not find "+block);
        }
        return p;
    }

    /**
     * Linear in the number of blocks on each call; nothing is cached.
     */
    public Set getDominatedBlocks(int block) {
        Set result = new HashSet();
        for(int b : (Set<Integer>) blockIds) {
            if(getDominators(b).contains(block))
                result.add(b);
        }
        return result;
    }

    public Set getPostDominatedBlocks(int block) {
        Set result = new HashSet();
        for(int b : (Set<Integer>) blockIds) {
            if(getPostDominators(b).contains(block))
                result.add(b);
        }
        return result;
    }

    /**
     * Returns null for an unknown block id, and getDominatedBlocks would then fail.
     */
    public Set getDominators(int block) {
        return (Set) dominators.get(block);
    }

    public Set getPostDominators(int block) {
        return (Set) postDominators.get(block);
    }

    /**
     * Compute the region between basic block start and end.
     * <p>The start and end node does not have to be dominator/post dominator
     * pairs, but need to be dominated/post dominated.
     *
     * @return the blocks inbetween (not including start and end) or null, if
     *   no valid region could be found.
     */
    public Set computeRegion(int start, int end) {
        // blocks dominated by start
        Set s1 = getDominatedBlocks(start);
        assert s1.contains(end);
        // blocks post dominated by end
        Set s2 = getPostDominatedBlocks(end);
        assert s2.contains(start);
        // A block belongs to the region only if start dominates it and end post-dominates it.
        Set subset = SetOps.intersection(s1, s2);

        boolean a1 = subset.remove(start);
        boolean a2 = subset.remove(end);
        // Both ends are in their own sets, so both removals must succeed.
        assert a1 && a2;

        for (int blk : (Set<Integer>) subset) {
            // reachability analysis from start to blk
            if(!walkIdomChain(blk, subset, start))
                return null;
            // reachability analysis from end to blk
            if (!walkIpostdomChain(blk, subset, end))
                return null;
        }

        // An empty region is accepted only when start has exactly one successor and end exactly one
        // predecessor.
        if(subset.isEmpty() && !(cfg.getBlock(start).successors.size() == 1 && cfg.getBlock(end).predecessors.size() == 1)) {
            // no region found
            return null;
        }

        // Every successor of end other than start must lie inside the region.
        for (int blk : (SortedSet<Integer>) cfg.getBlock(end).successors) {
            if (blk != start && !subset.contains(blk))
                return null;
        }
        return subset;
    }

    /**
     * The step limit equals the block count, so a cyclic idom map cannot loop forever. Reaching
     * the entry without meeting stopAt means stopAt is not an ancestor.
     */
    private boolean walkIdomChain(int fromBlock, Set subset, int stopAt) {
        int block = fromBlock;

        // follow the immediate dominators for at most as many steps as there are blocks
        for(int i = 0; i < blockIds.size(); i++) {
            block = getIdom(block);
            if(block == stopAt) {
                return true;
            }
            if(!subset.contains(block)) {
                // we encountered a block outside of the subset
                return false;
            }
            if(block == cfg.getEntryBlockId()) {
                return false;
            }
        }
        return false;
    }

    /**
     * Mirrors walkIdomChain on the post-dominator tree, stopping at the exit block.
     */
    private boolean walkIpostdomChain(int fromBlock, Set subset, int stopAt) {
        int block = fromBlock;
        for(int i = 0; i < blockIds.size(); i++) {
            block = getIpostdom(block);
            if(block == stopAt) {
                return true;
            }
            if(!subset.contains(block)) {
                // we encountered a block outside of the subset
                return false;
            }
            if(block == cfg.getExitBlockId()) {
                return false;
            }
        }
        return false;
    }

    /**
     * Checks if 'block' lies on the chain of immediate dominators
     * from 'node' up to 'stopAt'.
     *
     * @param stopAt the node to stop at
     * @param block  the block who dominates
     * @param node   the node
     */
    public boolean dominatesWithin(int stopAt, int block, int node) {
        int b = node;
        boolean contained = false;
        int entry = cfg.getEntryBlockId();
        while(true) {
            if(b == block) {
                contained = true;
            }
            if(b == stopAt)
                // do not search beyond stopAt
                return contained;
            assert b != entry : "The start block does not dominate " + node;
            b = getIdom(b);
        }
    }
}
