package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Finds candidate if/else regions, loops and single-entry/single-exit subsets over the root
 * regions of one BlockContainer. It only reads the graph, except for the edge rewrite in
 * collectIfElse.
 */
public class StructureAnalyzer {

    static final Logger log = Logger.getLogger(StructureAnalyzer.class);

    /**
     * A compile-time constant, so logMessage returns early and none of its messages reach the log
     * unless this is set to true.
     */
    private static final boolean verbose = false;

    final BlockContainer graph;

    public StructureAnalyzer(@Nonnull BlockContainer graph) {
        assert graph != null;
        this.graph = graph;
    }

    @SuppressWarnings("unchecked")
    public List findIfElseRegions() throws DecompileException {

        List results = new ArrayList();

        for(Region region: (List<Region>)graph.getRegions()) {

            if(region.parent != null)
                continue;

            // Only root regions with at least two outgoing edges can start a branch, so
            // single-exit regions are skipped here.
            if(region.outgoingEdges.size() < 2)
                continue;

            collectIfElse(results, region);
        }

        logMessage("found " + results.size() + " GeneralIfElse: " + results);

        return results;
    }

    private void logMessage(String message) {
        if(!verbose)
            return;

        log.log(message);
    }

    @SuppressWarnings("unchecked")
    private void collectIfElse(List result, Region region) throws DecompileException {
        // the region has 2 or more outgoing edges.
        // if region has exactly 2 edges and it is a conditional block, we interpret this as an if/else.
        // if region has 2 or more edges and it is an case selector block, we interpret this as a switch/select.

        List outgoingEdges = new ArrayList(region.outgoingEdges);

        // collect the outgoing branches
        List<List> branches = new ArrayList<>();
        // One chain per outgoing edge, each following single-successor links until it forks or
        // repeats a region.
        for(int edge: (List<Integer>)outgoingEdges) {
            List chain = collectChain(edge);
            branches.add(chain);
        }

        // count how often each block was targeted from our branches
        ClassSet<Integer> blockCounts = new ClassSet<>();

        // A block index that shows up in two or more chains is reached by several branches and may
        // be their join point.
        for(List branch: branches) {
            for(Region b: (List<Region>)branch)
                blockCounts.add(b.index);
        }


        // iterate over each targeted block that is targeted more than once
        // this block is a possible future join and end block for the if-else chain.
        for(int potentialJoinChain : blockCounts.keys()) {

            // ClassSet counts duplicates, so a count of 2 means two branches reach this block.
            int count = blockCounts.count(potentialJoinChain);

            if(count < 2)
                continue;

            // now collect the different branches that could be candidates for this if-else chain
            Set<IfElseBranch> branchCandidates = new HashSet<>();
            // Set to true as soon as any candidate is not simple, meaning it has more than one
            // region or extra incoming edges.
            boolean onlyInlineChainCandidates = false;

            for(List branch: branches) {

                // the chain with id==regionid doesn't need to be considered:
                // the start chain is always useless as candidate
                // that means if startRegionId == region.index, then it is if/else
                // if startRegionId != region.index, then it is a switch/case
                //
                if(((Region)branch.get(0)).index == potentialJoinChain)
                    continue;

                // Null means this branch never reaches the join candidate, so it cannot be part of
                // this if/else.
                IfElseBranch enhancedBranch = buildBranch(branch, potentialJoinChain);
                if(enhancedBranch == null)
                    continue;

                branchCandidates.add(enhancedBranch);

                onlyInlineChainCandidates |= !enhancedBranch.isSimple();
            }

            // When the branches join back at the start region itself and every candidate is
            // simple, the start block's edges are redirected to the exit blocks of the branch
            // regions.
            if(potentialJoinChain == region.index && !onlyInlineChainCandidates) {
                // Here we found a if/else statement where both paths join to the same region.

                // we cut away the join point and directly lead both branches to
                // whatever happens after the if/else clause (if something)
                // TODO: What has to be done if both edges go into the join point???

                Set<Integer> exitRegions = new HashSet<>();
                for(IfElseBranch candidate: branchCandidates)
                    for(int region2: (List<Integer>)candidate.regions)
                        exitRegions.add(((Region)graph.get(region2)).getExitRegionBlock().index);

                // This rewrites the graph in place. The exception after it means the method never
                // returns normally on this path.
                region.getEntryBlock().replaceEdges(new TreeSet(exitRegions));

                throw new RuntimeException("Not reached");
            } else if(potentialJoinChain != region.index) {
                // Here we found one if/else region.
                result.add(new IfElseRegion(this, region.index, potentialJoinChain, branchCandidates));
            }
        }
    }

    /**
     * Returns the regions of the branch that come before chainId, or null when chainId never
     * occurs in the branch. A region with more than one predecessor is recorded in
     * regionsWithExtraIncoming.
     */
    @SuppressWarnings("unchecked")
    private IfElseBranch buildBranch(List branch, int chainId) {

        List contents = new ArrayList();
        List regionsWithExtraIncoming = new ArrayList();

        for(Region r: (List<Region>)branch) {
            // The join region itself is excluded, so a branch whose first region is chainId yields
            // empty contents. The IfElseBranch constructor asserts that contents are not empty.
            if(r.index == chainId)
                return new IfElseBranch(this, contents, regionsWithExtraIncoming);

            contents.add(r.index);

            if(r.predecessors.size() > 1)
                regionsWithExtraIncoming.add(r.index);
        }

        // TODO: Make it "can that regions continue inside the branch to chain without re-entering it"
        // We accept incoming edges into the branch.

        // Here the branch can't join into the chain id

        return null;
    }

    /**
     * Walks from regionId along single-successor links. It stops at the first region whose
     * successor set does not have exactly one member, or at a region already in the chain, which
     * prevents endless cycling.
     */
    private List collectChain(int regionId) {
        int r = regionId;
        List branch = new ArrayList();

        while(true) {
            // check if this region is a chain start point but including
            // this one would mean infinit recursion.
            // TODO: All these cases assume there is no recursion in structure.
            // Could that be a problem?
            Region region = (Region)graph.get(r);

            // all regions must be in flat hierarchy while working on the regions
            assert region.isRoot();

            // Stopping at a repeat keeps the walk finite when the links form a cycle.
            if(branch.contains(region))
                break;

            branch.add(region);

            if(region.successors.size() != 1)
                break;

            r = (Integer)region.successors.first();
        }

        return branch;
    }

    @SuppressWarnings("unchecked")
    public List findLoops(int maxiter) {

        // The monitor is created with 15 steps, but searchLoops advances it once per expansion
        // round for every region, so the count of advance calls depends on the graph.
        ProgressMonitor progress = new ProgressMonitor(15, "finding loops");

        List results = new ArrayList();

        for(Region region: (List<Region>)graph.getRegions()) {

            // collect long chains in a breadth first search
            // then analyze the cycles, sort them, remove duplicates
            // a chain shall run through its header region again that is top and tail

            searchLoops(progress, results, region.getIndex(), maxiter);
        }

        logMessage("found " + results.size() + " GeneralLoops: " + results);

        return results;
    }

    /**
     * Grows paths breadth-first from startregion for at most itercount rounds. For example,
     * itercount 3 runs expandPaths at most 3 times.
     */
    private void searchLoops(ProgressMonitor progress, List results, int startregion, int itercount) {

        List workset = new ArrayList();
        // A LinkedHashSet keeps insertion order, which gives the path order, while also allowing
        // fast membership checks.
        LinkedHashSet xx = new LinkedHashSet();
        xx.add(startregion);
        workset.add(xx);

        int runs = 1;

        while(!workset.isEmpty()) {

            workset = expandPaths(workset, results);

            progress.checkDeadline();

            // runs counts completed rounds, so this stops once itercount rounds are done, or
            // earlier when the work set becomes empty.
            if(runs >= itercount)
                break;

            runs++;
        }
    }

    /**
     * Extends every path by one successor link. A link back into the path records a loop, and a
     * link to a new region starts a new copied path.
     */
    @SuppressWarnings("unchecked")
    private List expandPaths(List workset, List results) {

        List newworkset = new ArrayList();

        for(LinkedHashSet xx: (List<LinkedHashSet>)workset) {

            int last = lastElement(xx);
            Region lastRegion = (Region)graph.get(last);

            // there need not be a successor
            if(lastRegion.successors.isEmpty())
                continue;

            for(int calls: (SortedSet<Integer>)lastRegion.successors) {

                if(xx.contains(calls)) {

                    // found a chain 'head...chain,chain,chain...tail' -> loop
                    recordLoop(xx, calls, results);

                } else {

                    // append that new called chain and continue exploring it
                    LinkedHashSet x = new LinkedHashSet(xx);
                    // Each extension gets its own copy, so sibling paths do not share state.
                    x.add(calls);
                    newworkset.add(x);
                }
            }
        }

        return newworkset;
    }

    /**
     * Records a loop only when the back edge targets the first element of the path. Duplicates are
     * dropped through LoopRegion3.equals, which compares the chain sets.
     */
    @SuppressWarnings({"unchecked"})
    private void recordLoop(LinkedHashSet loop, int calls, List results) {

        List loop2 = new ArrayList(loop);

        int i = loop2.lastIndexOf(calls);
        assert i != -1;

        // Since i is 0, subList covers the whole path, and loops that close in the middle of a
        // path are ignored.
        if(i != 0)
            return;

        List subloop = loop2.subList(i, loop2.size());
        // A TreeSet sorts the indices, so the same cycle found from different starting points
        // compares equal.
        Set subloop2 = new TreeSet(subloop);

        assert !subloop2.isEmpty();

        // save loops to result
        LoopRegion3 g = new LoopRegion3(this, (SortedSet)subloop2);
        if(!results.contains(g))
            results.add(g);
    }

    /**
     * Returns the most recently inserted element of an insertion-ordered set, by iterating through
     * all of it. Sets with other orderings would give an arbitrary member.
     */
    @SuppressWarnings({"StatementWithEmptyBody"})
    private int lastElement(Set set) {

        assert !set.isEmpty();

        int last = -1;
        for(int x: (Set<Integer>)set)
            last = x;

        assert last != -1;

        return last;
    }

    /**
     * Returns every ordered pair of distinct root regions where start dominates end, end
     * post-dominates start, and computeRegion returns a set. This costs quadratic time in the
     * number of regions.
     */
    @SuppressWarnings("unchecked")
    public List findUnstructuredSubsets() {
        BlockContainer rn = buildRegionGraph();

        Dominators dominators = new Dominators(rn);
        dominators.compute();

        List found = new ArrayList();

        for(Region region : (List<Region>)graph.getRegions()) {
            if(region.parent != null)
                continue;

            int startIndex = region.getIndex();

            for(Region region2 : (List<Region>)graph.getRegions()) {
                if(region2.parent != null)
                    continue;

                if(region == region2)
                    continue;

                int endIndex = region2.getIndex();

                // are the regions correctly dominating?
                Set dominatorsStart;

                // The variable is reused for two different sets: first the dominators of end, then
                // the post-dominators of start.
                dominatorsStart = dominators.getDominators(endIndex);
                if(!dominatorsStart.contains(startIndex))
                    continue;

                dominatorsStart = dominators.getPostDominators(startIndex);
                if(!dominatorsStart.contains(endIndex))
                    continue;

                Set subregions = dominators.computeRegion(startIndex, endIndex);
                if(subregions == null) {
                    continue;
                }

                UnstructuredRegionSet item = new UnstructuredRegionSet(startIndex, endIndex, new TreeSet(subregions));
                found.add(item);
            }
        }

        logMessage("found " + found.size() + " GeneralUnstructredSubsets: " + found);

        return found;
    }

    /**
     * Builds a RegionGraphAdapter that holds only the root regions and keeps the entry and exit
     * ids of the original graph.
     */
    @SuppressWarnings("unchecked")
    private BlockContainer buildRegionGraph() {

        // build virtual container where each region is reduced to one vertex
        BlockContainer rn = new RegionGraphAdapter(this);

        // copy all root regions over
        for(Region region : (List<Region>)graph.getRegions()) {
            if(region.isRoot())
                rn.addRegion(region);
        }

        // copy over entry and exit
        rn.setEntryId(graph.getEntryId());
        // Dominator and post-dominator computation needs the same entry and exit as the original
        // graph.
        rn.setExitId(graph.getExitId());

        return rn;
    }

}
