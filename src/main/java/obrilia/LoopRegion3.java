package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The basic loop can be:
 * - infinit loop
 * - loop with one exit, no jumps
 * - loop with multiple exits, no jumps (at previous entry)
 * -
 * - for loop
 * - while loop
 * <p/>
 * So for infinit loops we can't know how a fallthrough could look like.
 * <p/>
 * for loop are typically simple enough to detect them when throwing them together
 * while loops are typed will all kind of crappy stuff.
 * <p/>
 * For the while loop, it could expand from the end (start) of the loop to the
 * first issue, branches, etc. Basically including the if-else branches and whatnot.
 * <p/>
 * We could assume there is just one critical point in loops so the loop is well formed of simple
 * regions and one ifelse stament in the middle which catchs everything.
 */
public class LoopRegion3 {

    public final SortedSet<Integer> chain;

    private LoopType2 loopType;

    public final SortedSet regionsWithIncoming;
    public final SortedSet regionsWithOutgoing;
    public final SortedSet<Integer> incomingSources;
    public final SortedSet outgoingTargets;

    private List orderedRegions;

    private List loopItems;
    private int exitRegion;

    private static final boolean assertionsOff = !StructureAnalyzer.class.desiredAssertionStatus();

    final StructureAnalyzer analyzer;

    /**
     *
     * @param chain the sub graph that forms the loop
     */
    public LoopRegion3(StructureAnalyzer analyzer, SortedSet chain) {
        this.analyzer = analyzer;

        regionsWithIncoming = new TreeSet();
        regionsWithOutgoing = new TreeSet();
        incomingSources = new TreeSet();
        outgoingTargets = new TreeSet();
        // -2 marks that pickExit has not run. buildLoopItems may return before calling it, and
        // then -2 remains.
        exitRegion = -2; // not initialized

        this.chain = chain;

        // All analysis runs inside the constructor, so the sets, items and type are fixed once the
        // object is created.
        analyze();
    }

    @SuppressWarnings("unchecked")
    private void analyze() {
        // check if there are blocks with edges outside this chain

        for(Integer i: (SortedSet<Integer>)chain) {
            int iri = i;

            Region r = (Region)analyzer.graph.get(iri);

            // check all edges to outside
            for(Integer c: (SortedSet<Integer>)r.successors) {
                int oci = c;

                if(!chain.contains(oci)) {
                    regionsWithOutgoing.add(r.index);
                    outgoingTargets.add(oci);
                }
            }

            // check all coming in edges
            // the entry region also counts 9999 as an incoming source
            SortedSet calledRegionsFromIri = new TreeSet(r.predecessors);

            // 9999 is added as an outside source, so the graph entry counts as having an incoming
            // edge from outside the chain.
            if(iri == analyzer.graph.getEntryId())
                calledRegionsFromIri.add(Integer.valueOf(9999));

            for(Integer c: (SortedSet<Integer>)calledRegionsFromIri) {
                int ici = c;

                if(!chain.contains(ici)) {

                    regionsWithIncoming.add(r.index);
                    incomingSources.add(ici);
                }
            }
        }

        /*
        Tweaks for Break and Continue.

        Assume the following loop:
          start:
            loop conditions
            if line 1 is branch 1 {
            } else {
              line 2
              if line 3 is branch 2 {
                fallthrough
              } else if line 4 is branch 3 {
                fallthrough
              } else {
                loop continue
              }
              line 5
            }
            // fallthrough else
            line 6

          need to check here:
          is fallthrough before or after line 6? If after, then break before line 6,
          otherwise, it is a infinit loop with one block 6 which is not themself an
          infinit subloop.
          So a loop may only have from the start entry to the end exit at most line
          jumps and any further region called must be called from exact one block.

          then again, where does the loop belong to, what happens when you de-loop
          that? Where to place branch jumps.
        */

        loopItems = buildLoopItems();
        // classifyLoop reads regionsWithIncoming.first(), so an empty set makes it throw.
        loopType = classifyLoop();

    }

    /**
     * Builds up a LoopItem for every Region in the loop chain.
     *
     * @return null if the loop could not be strucured and all items are some of
     *         reg -> then
     *         reg -> break
     *         reg -> continue
     */
    private List buildLoopItems() {

        // Items are built only for a single-entry loop. Otherwise loopItems stays null.
        if(regionsWithIncoming.size() != 1)
            return null;

        int startch = (Integer)regionsWithIncoming.first();
        // pickExit also stores the break target in exitRegion. -1 means no common exit was found.
        int breakch = exitRegion = pickExit(outgoingTargets, startch);

        List loopItems = new ArrayList();

        int curch = startch;

        // Each pass adds one item, so this runs exactly chain.size() times unless it returns
        // early.
        while(loopItems.size() != chain.size()) {

            int nextch = -1;

            Region r = (Region)analyzer.graph.get(curch);

            int continuech = -1;
            int breakchTest = -1;

            for(Integer c: (SortedSet<Integer>)r.successors) {
                int nch = c;

                if(nch == startch)
                    continuech = nch;
                else if(breakch != -1 && nch == breakch)
                    breakchTest = nch;
                else if(!chain.contains(nch)) {
                    // this is an outgoing edge.
                    // assert that one possible target is the break target.

                    Region t = (Region)analyzer.graph.dereference(nch);
                    // An edge that leaves the chain must resolve to a region, or the loop cannot
                    // be modelled.
                    if(t == null) {
                        // the target can't be dereferenced, so this can't be structured as a loop
                        StructureAnalyzer.log.log("The region " + r + " has an edge to region " + nch + " which should deference but doesn't.");
                        return null;
                    }

                    if(t.index == startch)
                        continuech = nch;
                    else if(breakch != -1 && t.index == breakch)
                        breakchTest = nch;
                    else if(!assertionsOff)
                        throw new AssertionError();

                } else if(nextch == -1) {
                    // go for the next region
                    nextch = nch;
                } else {
                    // two times next
                    return null; // not implementable!
                }
            }

            // assign break and continue as loop tweaks
            // every possible range of chain outside the chain but not one possible solitary
            // is some kind of breaking that must be noted.
            // however, we don't need to tweak all loops to be acyclic, the following structure
            // can be detected as single loop:
            // ...abcba... with assumptions ab is loop,
            //
            // so reducing b down to fixed loop is our problem here. Now, what can be done here?

            if(loopItems.size() - 1 == chain.size()) {
                if(!assertionsOff && nextch != -1)
                    throw new AssertionError();
                if(!assertionsOff && continuech == -1)
                    throw new AssertionError();
            }

            // The break or continue region is -1 when it is the plain break target or the start.
            // Otherwise it is the id of the outside edge that resolved to one of them.
            LoopItem2 item = new LoopItem2(this, curch, breakchTest != -1, breakchTest == breakch ? -1 : breakchTest, continuech != -1, continuech == startch ? -1 : continuech);

            // A region with no next in the chain makes nextch -1, and the following get(-1)
            // depends on BlockContainer.
            curch = nextch;

            loopItems.add(item);
        }

        return loopItems;
    }

    /**
     * Picks a block that all exits, or all but one exit that is itself that block, lead to. For
     * example, with 3 targets that all dereference to block 7, 7 is picked. Returns -1 when none
     * qualifies.
     */
    private int pickExit(SortedSet targets, int curch) {
        if(targets.isEmpty())
            return -1;

        if(!assertionsOff && targets.contains(curch))
            throw new AssertionError();

        if(targets.size() == 1)
            return ((Integer)targets.first()).intValue();

        int stillExits = targets.size();
        ClassSet<Integer> exitBlocks = new ClassSet<>();

        for(Integer i: (SortedSet<Integer>)targets) {
            int ti = i;

            Region r = (Region)analyzer.graph.dereference(ti);
            // Targets that do not dereference are skipped but still counted in stillExits.
            if(r == null) {
                // it doesn't deference because it is not an entry point block.
                continue;
            }

            if(r.index == curch) {
                // Exits that lead back to curch do not count toward stillExits.
                stillExits--;
                continue;
            }

            exitBlocks.add(Integer.valueOf(r.index));
        }

        for(int key: exitBlocks.keys()) {

            int cnt = exitBlocks.count(Integer.valueOf(key));

            if(cnt == stillExits || (cnt == stillExits - 1 && targets.contains(key)))
                return key;
        }

        return -1;
    }

    public LoopType2 getLoopType() {
        return loopType;
    }

    public List<LoopItem2> getLoopItems() {
        return loopItems;
    }

    public int getExitRegion() {
        return exitRegion;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    private LoopType2 classifyLoop() {

        int startBlock = (Integer)regionsWithIncoming.first();

        // The chain is ordered twice, before and after the infinite-loop test. The first result is
        // used only when the loop has no outgoing regions.
        orderedRegions = orderChain(startBlock);

        // check for infinit loop = chains with no exit
        // then pick an arbitary path that runs through all regions to the exit but
        // leads to no jumps within this chain
        if(regionsWithOutgoing.size() == 0) {
            return LoopType2.InfiniteLoop;
        }

        // check if some iteration jumps around in the chain
        orderedRegions = orderChain(startBlock);
        if(orderedRegions == null) {
            // the chain's progression is not given, thus it is not useful
            // to represent the code as loop.

            return LoopType2.JumpsInChain;
        }

        // check if there is just one entry region into the chain
        if(regionsWithIncoming.size() != 1) {
            return LoopType2.MultipleEntryBlocks;
        }

        // Here you can have break/continue/return
        // Unless there is more than one exit block or one exit block with more than one inner exit edges,
        // you can reduce the loop to return+x, break+y, etc

        if(outgoingTargets.size() == 1 || chain.size() <= 1) {
            // if outgoingTargets.size() == 0 then we never leave the loop

            /* If outgoingTargets.size() > 1 then we might break from the loop from many
            points. In case we don't do a jump inside, e.g. in a switch context we could define
            we need to place one break command and possibly many returns.
            Breaks and Continues have to be inserted as exits (on the front) and extra some returns.
            For simplicity we can assume that each can be inserted with only one smallest conditional
            statemnt around it. Need to prove that I can alwasy simplify the conditional statement to
            only one conditional possibly by negating or redirecting (continue==, return==)

            This can be solved by articical jumping structure and insert a local
            boolean cont/break/return statement which could be evaluated more locally
             */

            // TODO: we've optimized out loops with only one exit but now we have unmarked breaks and continues

            if(regionsWithOutgoing.size() == 1) {
                int lastRegion = (Integer)orderedRegions.get(orderedRegions.size() - 1);
            }

            // now check if it is a  partial (sub) chain in the startBlock parent, in the end chain
            // then I could insert a break to each possible leaving point and could
            // split the loop in sub loops (and a post/pre loop of single regions) and
            // create if(cnt){loop}/}-> =cnt:break

            return LoopType2.Linear;
        }

        if(hasMultipleExitSources()) {
            return LoopType2.MultipleExitTargetsInOneBlock;
        } else {
            return LoopType2.MultipleExitTargets;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean hasMultipleExitSources() {

        // True when some block in the chain has edges to two or more different exit targets.
        for(int key: (SortedSet<Integer>)chain) {

            Set exitSuccessors = new HashSet();

            for(int nextRegion: (SortedSet<Integer>)((Region)analyzer.graph.get(key)).successors)
                if(outgoingTargets.contains(nextRegion))
                    exitSuccessors.add(nextRegion);

            if(exitSuccessors.size() > 1)
                return true;
        }

        return false;
    }

    public List<Integer> getOrderedRegions() {
        return orderedRegions;
    }

    @SuppressWarnings("unchecked")
    private List orderChain(int startBlock) {

        List r = new ArrayList();

        int regionIdx = startBlock;

        // check if there are jumps in this chain
        // for that the chain must also be well formed,
        //   does the start block branch into the loop and the next block?
        //   is the last block a branch into the start block only?
        while(r.size() != chain.size()) {

            // The chain is followed from startBlock along in-chain edges. Each region may have
            // only one in-chain successor apart from the start.
            if(!assertionsOff && r.contains(regionIdx))
                throw new AssertionError();
            r.add(regionIdx);

            // does the region block call ahead?
            int next = -1;
            Region region;

            region = (Region)analyzer.graph.get(regionIdx);

            boolean callsStart = false;

            for(int callstmp: (SortedSet<Integer>)region.successors) {
                int calls = callstmp;

                if(calls == startBlock) {
                    callsStart = true;
                } else if(chain.contains(calls)) {
                    if(next == -1)
                        next = calls;
                    else {
                        if(StructureAnalyzer.log.isEnabled()) {
                        }

                        return null; // too many or two few edges
                    }
                }
            }

            if(next == -1) {
                // With assertions off, a dead end is treated as closing the loop even when it has
                // no back edge.
                if(assertionsOff || callsStart) {
                    // the block has no further edges, thus it finishs the loop
                    // with a branch into the start block
                    next = startBlock;
                } else {
                    throw new AssertionError("chain is " + chain + " start is " + startBlock + " region.calls is " + region.successors);
                }
            }

            // The last region must lead back to the start, otherwise the chain is not a single
            // cycle.
            if(r.size() == chain.size()) {
                // the block may have a branch back to the start to form a iteration
                if(!callsStart) {
                    if(StructureAnalyzer.log.isEnabled()) {
                    }
                    return null;
                }
            }

            regionIdx = next;
        }

        return r;
    }

    public String toString() {
        return "GeneralLoop{" +
                "chain=" + chain +
                ", loopType=" + loopType +
                ", regionsWithIncoming=" + regionsWithIncoming +
                ", regionsWithOutgoing=" + regionsWithOutgoing +
                ", incomingSources=" + incomingSources +
                ", outgoingTargets=" + outgoingTargets +
                '}';
    }

    /**
     * Identity is the chain set alone, which lets recordLoop remove duplicates with contains.
     */
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        LoopRegion3 evil = (LoopRegion3)o;

        if(chain != null ? !chain.equals(evil.chain) : evil.chain != null) return false;

        return true;
    }

    public int hashCode() {
        return chain != null ? chain.hashCode() : 0;
    }
}
