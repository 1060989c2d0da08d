/*
 * Converts a method's registers to SSA form, one base register at a time. Per-block usage is
 * collected once: which registers each block reads, reads before assigning, and assigns. Then, for
 * each register in sorted order, a per-block state map is built and simplified to a fixed point.
 * The result decides whether each block takes its value from one predecessor, needs a phi, or has
 * no incoming value. Renaming then sweeps the blocks, giving each assignment a numbered version,
 * and phi assignments are prepended where several incoming values meet. A final check throws if
 * any base register remains.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns a method into SSA form.
 *
 */
public class SsaPass extends DecompilerPass {
    private static final Logger logger = Logger.getLogger(SsaPass.class);
    private static final boolean debugEnabled = false;
    /**
     * True when Java assertions are disabled for this class; the assert statements in this pass
     * run only when assertions are enabled.
     */
    private static final boolean assertionsOff = !SsaPass.class.desiredAssertionStatus();

    public SsaPass() {
        super("ssa", "generate SSA", PassRequirement.STATEMENTS);
    }

    @Override
    public void runPass(ProgressFactory methodInfo, MethodDecompiler methodDecompiler) {
        // Usage is computed once, before any renaming, and reused for every register; the map is
        // keyed by block index.
        final Map blockStates = buildBlockStates(methodDecompiler.getBlocks());
        final List registers = new ArrayList(collectRegisters(blockStates));
        // Sorting with Expression2.COMPARATOR fixes the processing order, so the names from
        // newName come out in the same order regardless of HashSet iteration.
        Collections.sort(registers, Expression2.COMPARATOR);
        for (Iterator registerIt = registers.iterator(); registerIt.hasNext(); ) {
            Register reg = (Register) registerIt.next();
            assert reg.isBase();
            // The order is required: states are computed before renaming, and renaming finishes
            // before insertPhis, which reads the replacement each source block ended with.
            final Map regStates = computeBlockStates(methodDecompiler, reg, blockStates);
            renameRegister(reg, regStates, methodDecompiler);
            insertPhis(regStates, methodDecompiler);
        }

        verifySsaForm(methodDecompiler);
    }

    /**
     * Takes the union of assigned and read registers over all blocks, so a register that is only
     * written still gets renamed.
     */
    private Set collectRegisters(Map blockStates) {
        final Set result = new HashSet();
        for (Iterator bsIt = blockStates.values().iterator(); bsIt.hasNext(); ) {
            BlockRegisterUsage brs = (BlockRegisterUsage) bsIt.next();
            result.addAll(brs.defined);
            result.addAll(brs.allRegisters);
        }
        return result;
    }

    private Map buildBlockStates(List blocks) {
        final Map blockStates = new HashMap();
        for (Iterator blockIt = blocks.iterator(); blockIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blockIt.next();
            blockStates.put(block.getIndex(), computeBlockUsage(block));
        }
        return blockStates;
    }

    /**
     * Each statement's reads are recorded before its target is added to defined. So in r = r + 1
     * the read of r counts as upward exposed unless an earlier statement in the block assigned r.
     * Jump references are collected after all statements, so a register assigned anywhere in the
     * block is not exposed by a jump that reads it.
     */
    private BlockRegisterUsage computeBlockUsage(BasicBlock3 block) {
        final BlockRegisterUsage brs = new BlockRegisterUsage();
        for (Iterator statementIt = block.statements.iterator(); statementIt.hasNext(); ) {
            Statement statement = (Statement) statementIt.next();
            final CollectingVisitor visitor = new CollectingVisitor();
            visitor.visitInstruction(statement);
            addUsages(brs, visitor);

            if (statement instanceof Assignment) {
                Assignment assignment = (Assignment) statement;
                if (assignment.getTarget() != null) {
                    brs.defined.add(assignment.getTarget());
                }
            }
        }

        final CollectingVisitor visitor = new CollectingVisitor();
        for (Iterator jumpIt = block.jumps.iterator(); jumpIt.hasNext(); ) {
            BlockJump jump = (BlockJump) jumpIt.next();
            visitor.visitReference(jump);
        }
        addUsages(brs, visitor);

        return brs;
    }

    /**
     * A register lands in upwardExposed only if no earlier statement of the block assigned it;
     * every register read also goes into allRegisters.
     */
    private void addUsages(BlockRegisterUsage brs, CollectingVisitor visitor) {
        for (Iterator refIt = visitor.getDataRefSet().iterator(); refIt.hasNext(); ) {
            Object ref = (Object) refIt.next();
            if (ref instanceof Register) {
                Register reg = (Register) ref;
                if (!brs.defined.contains(reg)) {
                    brs.upwardExposed.add(reg);
                }
                brs.allRegisters.add(reg);
            }
        }
    }

    /**
     * Runs after all registers are processed. Any base register still referenced anywhere in a
     * block fails the pass with a RuntimeException naming the register and the block.
     */
    private void verifySsaForm(MethodDecompiler methodDecompiler) {
        final List blocks = methodDecompiler.getBlocks();
        for (Iterator blocksIt = blocks.iterator(); blocksIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blocksIt.next();
            final CollectingVisitor visitor = new CollectingVisitor();
            visitor.visitBlock(block);

            for (Iterator refIt = visitor.getAllRefSet().iterator(); refIt.hasNext(); ) {
                Object ref = (Object) refIt.next();
                if (ref instanceof Register) {
                    if (((Register) ref).isBase()) {
                        throw new RuntimeException("The register " + ref + " in block " + block.getIndex() + " is not in SSA form.");
                    }
                }
            }
        }
    }

    /**
     * The counter is shared across all sweeps for this register, so versions are numbered 0, 1, 2
     * in the order their assignments are renamed. Sweeps repeat until one of them renames no
     * block.
     */
    private void renameRegister(Register reg, Map blockStates, MethodDecompiler methodDecompiler) {
        final AtomicInteger nameCounter = new AtomicInteger();
        while (renameInBlocks(reg, blockStates, methodDecompiler, nameCounter)) {
        }
    }

    /**
     * Only blocks that renameInBlocks gave a phiRegister get a phi. Its inputs are the
     * end-of-block replacements of every source, gathered in a set, so two sources ending with the
     * same version count once. Fewer than two distinct inputs throws. Example: sources 2 and 5
     * ending in versions 0 and 1 give phiRegister = Phi(v0, v1) as the block's first statement.
     */
    private void insertPhis(Map blockStates, MethodDecompiler methodDecompiler) {
        final List blocks = methodDecompiler.getBlocks();
        for (Iterator blockIt = blocks.iterator(); blockIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blockIt.next();
            final BlockPhiState state = (BlockPhiState) blockStates.get(block.getIndex());
            if (state.phiRegister != null) {
                final Set allRegisters = new HashSet();
                for (Iterator sourceIt = state.sources.iterator(); sourceIt.hasNext(); ) {
                    int source = ((Integer) sourceIt.next()).intValue();
                    assert source >= 0;
                    final BlockPhiState dstState = (BlockPhiState) blockStates.get(source);
                    assert dstState.replacement != null;
                    allRegisters.add(dstState.replacement);
                }
                if (allRegisters.size() <= 1) {
                    throw new RuntimeException();
                }
                final Phi phi = new Phi(allRegisters);
                phi.addEqualTrait((Expression2) allRegisters.iterator().next());
                // Inserting at index 0 puts the definition ahead of every statement that
                // renameInBlock already rewrote to read phiRegister.
                block.statements.add(0, new Assignment(EffectKind.PHI, phi.simplified(), state.phiRegister));
            }
        }
    }

    /**
     * Runs one sweep over the blocks in list order; a block is renamed once its starting value is
     * known. That value is null for no sources, a fresh phiRegister for several sources, or the
     * single source's end-of-block replacement. A single-source block whose source's replacement
     * is still null is skipped and retried next sweep. Returns true if any block was renamed, so
     * the caller repeats; the assertion fails when blocks waited but nothing progressed.
     */
    private boolean renameInBlocks(Register reg, Map blockStates, MethodDecompiler methodDecompiler, AtomicInteger nameCounter) {
        boolean changed = false;
        boolean hasWait = false;
        final List blocks = methodDecompiler.getBlocks();
        for (Iterator blockIt = blocks.iterator(); blockIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blockIt.next();
            BlockPhiState state = (BlockPhiState) blockStates.get(block.getIndex());
            if (state.done) {
                continue;
            }

            if (state.sources.size() == 1 && ((BlockPhiState) blockStates.get(state.sources.iterator().next())).replacement == null) {
                hasWait = true;
                continue;
            }

            Expression2 initialReg;
            if (state.sources.size() == 0) {
                // With no sources the starting value is null, so any read of the register in this
                // block before it is assigned throws in RegisterReplacer.
                initialReg = null;
            } else if (state.sources.size() > 1) {
                // The new name gets an equal trait from the base register, and insertPhis later
                // prepends the phi that defines it.
                state.phiRegister = methodDecompiler.newName();
                state.phiRegister.addEqualTrait((Expression2) reg);
                initialReg = state.phiRegister;
            } else {
                final BlockPhiState src = (BlockPhiState) blockStates.get(state.sources.iterator().next());
                initialReg = src.replacement;
            }

            state.replacement = renameInBlock(reg, nameCounter, block, initialReg);
            state.done = true;
            // state.done was just set, so this records that the sweep made progress.
            changed |= state.done;
        }
        assert changed || !hasWait;
        return changed;
    }

    /**
     * Each statement is rewritten before its target is checked, so the right-hand side of r = r +
     * 1 reads the previous value while the target becomes a new version. The replacer is then
     * rebuilt so later statements and the jumps read that version. Example: starting from phi p
     * with the counter at 0, r = r + 1; x = r becomes version 0 = p + 1; x = version 0, and
     * version 0 is returned. Without an assignment the starting value is returned unchanged.
     */
    private Expression2 renameInBlock(Register reg, AtomicInteger nameCounter, BasicBlock3 block, Expression2 replacement) {
        Expression2 lastReplacement = replacement;
        SelectiveRewriter replacer = createReplacer(reg, lastReplacement, block);
        for (Iterator statementIt = block.statements.iterator(); statementIt.hasNext(); ) {
            Statement statement = (Statement) statementIt.next();
            statement.applyTransform(replacer);
            if (statement instanceof Assignment) {
                Assignment assignment = (Assignment) statement;
                if (assignment.getTarget() != null && assignment.getTarget().equals(reg)) {
                    Register newReg = new Register(reg, nameCounter.getAndIncrement());
                    reg.addEqualTrait((Expression2) newReg);
                    assignment.setTarget(newReg);
                    lastReplacement = newReg;
                    replacer = createReplacer(reg, lastReplacement, block);
                }
            }
        }
        for (Iterator jumpIt = block.jumps.iterator(); jumpIt.hasNext(); ) {
            BlockJump jump = (BlockJump) jumpIt.next();
            jump.applyTransform(replacer);
        }
        return lastReplacement;
    }

    /**
     * RegisterReplacer's replacement is final, so each new current value needs a new replacer
     * chain.
     */
    private SelectiveRewriter createReplacer(Register reg, Expression2 replacement, BasicBlock3 block) {
        return new SelectiveRewriter(false, false, new ExprRewriter(new RegisterReplacer(this, reg, replacement, block)));
    }

    /**
     * Starts every block with its predecessors as sources and its own index as currentSource, then
     * applies the simplification rules until none changes anything. Afterwards a block with
     * several sources needs a phi, one with a single source forwards that block's value, and one
     * with none has no incoming value. A block with no predecessors that is not the entry block is
     * rejected with a RuntimeException.
     */
    private Map computeBlockStates(MethodDecompiler methodDecompiler, Register reg, Map blockStates) {
        // Classify
        final Map result = new HashMap();
        for (Iterator blockIt = methodDecompiler.getBlocks().iterator(); blockIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blockIt.next();
            if (block.predecessors.isEmpty() && methodDecompiler.getEntryBlockId() != block.getIndex()) {
                throw new RuntimeException("Block " + block.getIndex() + " is not called and is not the entry block");
            }

            final BlockRegisterUsage usage = (BlockRegisterUsage) blockStates.get(block.getIndex());
            // isDefinedInBlock holds when the block reads the register anywhere, definedBefore
            // when it reads it before any assignment, and exposed when it assigns it.
            final boolean isDefinedInBlock = usage.allRegisters.contains(reg);
            final boolean definedBefore = usage.upwardExposed.contains(reg);
            final boolean exposed = usage.defined.contains(reg);

            final BlockPhiState state = new BlockPhiState(isDefinedInBlock, definedBefore, exposed, new HashSet(block.predecessors), block.getIndex());
            result.put(block.getIndex(), state);
        }

        // Simplify
        while (simplifyOnce(result)) {
        }
        return result;
    }

    /**
     * The five local rules run on every round. Only when none of them changed anything is
     * removeUnusedPhis tried, then eliminateCycles, then eliminateCyclesFallback, each only if the
     * one before found nothing. So the graph-based rules run only at a local fixed point. The
     * result tells computeBlockStates whether to run another round.
     */
    private boolean simplifyOnce(Map states) {
        boolean changed = false;
        changed |= removeEmptyUses(states);
        changed |= propagateSingleSources(states);
        changed |= clearUnusedUses(states);
        changed |= replacePhiSources(states);

        changed |= removeSelfPhiInputs(states);
        if (!changed) {
            changed = removeUnusedPhis(states);
            if (!changed) {
                changed = eliminateCycles(states);
                if (!changed) {
                    changed = eliminateCyclesFallback(states);
                }
            }
        }
        return changed;
    }

    /**
     * A block that neither reads nor assigns the register passes its value through, so a loop edge
     * to itself adds nothing and its own index is dropped. Example: block 4 with sources {3, 4}
     * becomes {3}, which propagateSingleSources can then follow.
     */
    private boolean removeSelfPhiInputs(Map states) {
        boolean changed = false;
        for (Iterator entryIt = states.entrySet().iterator(); entryIt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) entryIt.next();
            BlockPhiState state = (BlockPhiState) entry.getValue();
            if (state.definedBefore || state.exposed) {
                continue;
            }
            final int stateIndex = ((Integer) entry.getKey()).intValue();
            if (state.sources.contains(stateIndex)) {
                state.checkInvariant();
                final boolean removed = state.sources.remove(stateIndex);
                assert removed;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A block that no other block lists as a source has no consumers, so its currentSource becomes
     * -1. Its sources are cleared too, unless it reads the register before assigning it; those
     * blocks keep their sources so checkInvariant still holds.
     */
    private boolean removeUnusedPhis(Map states) {
        final Map invertedEdges = invertEdges(states);
        boolean changed = false;
        for (Iterator entryIt = states.entrySet().iterator(); entryIt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) entryIt.next();
            BlockPhiState state = (BlockPhiState) entry.getValue();
            Set usages = (Set) invertedEdges.get(((Integer) entry.getKey()).intValue());
            if (usages.isEmpty() && state.currentSource != -1) {
                state.currentSource = -1;
                state.checkInvariant();
                changed = true;
                if (!state.definedBefore && !state.sources.isEmpty()) {
                    state.sources.clear();
                }
                state.checkInvariant();
            }
        }
        return changed;
    }


    /**
     * Considers only blocks that neither assign nor read-before-assign the register and are a
     * source of exactly one block. It builds a graph of these, with edges to consuming blocks that
     * are also candidates, and rewrites the sources of every member of the first cycle found.
     * Returns true once a cycle is handled, false when there is none.
     */
    private boolean eliminateCycles(Map states) {
        /*
        Find cycles and break the first one.
         */
        final Map invertedEdges = invertEdges(states);

        final List acceptable = new ArrayList();
        for (Iterator entryIt = invertedEdges.keySet().iterator(); entryIt.hasNext(); ) {
            int src = ((Integer) entryIt.next()).intValue();
            BlockPhiState state = (BlockPhiState) states.get(src);
            if (!state.exposed) {
                final Set targets = (Set) invertedEdges.get(src);
                if (targets.size() == 1 && !state.definedBefore) {
                    acceptable.add(src);
                }
            }
        }
        // Only single-target nodes can be removed
        List nodes = new ArrayList();
        for (Iterator it = acceptable.iterator(); it.hasNext(); ) {
            Integer node = (Integer) it.next();
            Set targets = new HashSet((Collection) invertedEdges.get(node));
            targets.retainAll(acceptable);
            nodes.add(new Node(node.intValue(), targets));
        }
        Graph graph = new Graph(nodes);
        Iterator it = new CycleFinder(graph).findCycles().iterator();
        if (it.hasNext()) {
            Cycle cycle = (Cycle) it.next();
            // Collect the sources from outside the cycle
            Map cycleReplacements = new HashMap();
            Set outsiders = new HashSet();
            for (Iterator memberIt = cycle.members.iterator(); memberIt.hasNext(); ) {
                Integer member = (Integer) memberIt.next();
                BlockPhiState state = (BlockPhiState) states.get(member);
                // Each cycle member has the previous member among its sources, so at least one
                // source lies inside the cycle; the asserts check this.
                assert state.sources.size() >= 1;
                Set replacementsForMember = new HashSet(state.sources);
                for (Iterator removalIt = cycle.members.iterator(); removalIt.hasNext(); ) {
                    replacementsForMember.remove(((Integer) removalIt.next()).intValue());
                }
                assert replacementsForMember.size() < state.sources.size();
                cycleReplacements.put(member, replacementsForMember);
                outsiders.addAll(replacementsForMember);
            }
            outsiders.clear();

            for (Iterator entryIt = cycleReplacements.entrySet().iterator(); entryIt.hasNext(); ) {
                Map.Entry entry = (Map.Entry) entryIt.next();
                BlockPhiState state = (BlockPhiState) states.get(((Integer) entry.getKey()).intValue());
                // Each member gets its own new set, so later edits to one member's sources do not
                // alter another's.
                state.sources = new HashSet(outsiders);
                state.checkInvariant();
            }

            return true;
        }
        return false;
    }

    /**
     * Accepts every block that does not assign the register, whatever its number of consumers, and
     * tries each cycle in turn. A cycle is rewritten only when its members together draw from
     * exactly one block outside it; all members then take that block as their only source.
     * Example: loop blocks 4 and 5 with sources {3, 5} and {4} have the single outsider 3, so both
     * become {3}.
     */
    private boolean eliminateCyclesFallback(Map states) {
        /*
        Find cycles and break the first one fed by a single outside source.
         */
        final Map invertedEdges = invertEdges(states);

        final List acceptable = new ArrayList();
        for (Iterator entryIt = invertedEdges.keySet().iterator(); entryIt.hasNext(); ) {
            int src = ((Integer) entryIt.next()).intValue();
            BlockPhiState state = (BlockPhiState) states.get(src);
            if (!state.exposed) {
                acceptable.add(src);
            }
        }
        List nodes = new ArrayList();
        for (Iterator it = acceptable.iterator(); it.hasNext(); ) {
            Integer node = (Integer) it.next();
            Set targets = new HashSet((Collection) invertedEdges.get(node));
            targets.retainAll(acceptable);
            nodes.add(new Node(node.intValue(), targets));
        }
        final Graph graph = new Graph(nodes);
        final List cycles = new CycleFinder(graph).findCycles();
        for (Iterator cycleIt = cycles.iterator(); cycleIt.hasNext(); ) {
            Cycle cycle = (Cycle) cycleIt.next();
            // Collect the sources from outside the cycle
            Map cycleReplacements = new HashMap();
            Set outsiders = new HashSet();
            for (Iterator memberIt = cycle.members.iterator(); memberIt.hasNext(); ) {
                Integer member = (Integer) memberIt.next();
                BlockPhiState state = (BlockPhiState) states.get(member);
                assert state.sources.size() >= 1;
                Set replacementsForMember = new HashSet(state.sources);
                for (Iterator removalIt = cycle.members.iterator(); removalIt.hasNext(); ) {
                    replacementsForMember.remove(((Integer) removalIt.next()).intValue());
                }
                assert replacementsForMember.size() < state.sources.size();
                cycleReplacements.put(member, replacementsForMember);
                outsiders.addAll(replacementsForMember);
            }
            if (outsiders.size() != 1) {
                continue;
            }
            for (Iterator entryIt = cycleReplacements.entrySet().iterator(); entryIt.hasNext(); ) {
                Map.Entry entry = (Map.Entry) entryIt.next();
                BlockPhiState state = (BlockPhiState) states.get(((Integer) entry.getKey()).intValue());
                state.sources = new HashSet(outsiders);
                state.checkInvariant();
            }

            return true;
        }
        return false;
    }

    /**
     * Maps every block index to the set of blocks that list it as a source. Every source must be a
     * key of states; for a source such as -1 the lookup returns null.
     */
    private Map invertEdges(Map states) {
        final Map invertedEdges = new HashMap();
        for (Iterator it = states.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            invertedEdges.put(entry.getKey(), new HashSet());
        }
        for (Iterator it = states.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            BlockPhiState state = (BlockPhiState) entry.getValue();
            for (Iterator sourceIt = state.sources.iterator(); sourceIt.hasNext(); ) {
                int src = ((Integer) sourceIt.next()).intValue();
                Set s = (Set) invertedEdges.get(src);
                s.add(entry.getKey());
            }
        }
        return invertedEdges;
    }

    /**
     * A block that does not assign the register and has no sources has nothing to provide, so its
     * currentSource becomes -1. An example is an entry block with no predecessors that never
     * assigns the register.
     */
    private boolean removeEmptyUses(Map states) {
        boolean changed = false;
        for (Iterator entryIt = states.entrySet().iterator(); entryIt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) entryIt.next();
            BlockPhiState state = (BlockPhiState) entry.getValue();
            if (state.exposed) {
                continue;
            }
            if (state.sources.size() == 0 && state.currentSource != -1) {
                state.currentSource = -1;
                changed = true;
                state.checkInvariant();
            }
        }
        return changed;
    }

    /**
     * Does nothing unless debugEnabled is true.
     */
    private void debugLog(String message) {
        if (!debugEnabled) {
            return;
        }
        logger.info(message);
    }

    /**
     * First maps each block whose currentSource differs from its own index to that currentSource,
     * then rewrites every sources set through this map. Example: with block 2 forwarding block 0,
     * sources {1, 2} become {1, 0}. If block 1 has currentSource -1, the result contains -1 and is
     * cleared instead.
     */
    private boolean replacePhiSources(Map states) {
        final Map uMap = new HashMap();
        for (Iterator entryIt = states.entrySet().iterator(); entryIt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) entryIt.next();
            int current = ((BlockPhiState) entry.getValue()).currentSource;
            if (current != ((Integer) entry.getKey()).intValue()) {
                uMap.put(entry.getKey(), current);
            }
        }
        boolean changed = false;
        for (Iterator entryIt = states.entrySet().iterator(); entryIt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) entryIt.next();
            Set sources = ((BlockPhiState) entry.getValue()).sources;
            final Set newSources = new HashSet();
            for (Iterator it = sources.iterator(); it.hasNext(); ) {
                Integer src = (Integer) it.next();
                if (uMap.containsKey(src)) {
                    newSources.add(uMap.get(src));
                } else {
                    newSources.add(src);
                }
            }
            if (!newSources.equals(sources)) {
                if (newSources.contains(-1)) {
                    // One of the sources comes from an unused Phi.. All sources are pointless
                    newSources.clear();
                }
                BlockPhiState state = (BlockPhiState) entry.getValue();
                state.sources = newSources;
                changed = true;
                state.checkInvariant();
            }
        }
        return changed;
    }

    /**
     * A block that does not assign the register and has a single source forwards that source's
     * value, so currentSource moves to the source's index. replacePhiSources then redirects the
     * block's consumers there. Blocks already at -1 are left alone.
     */
    private boolean propagateSingleSources(Map states) {
        boolean changed = false;
        for (Iterator entryIt = states.entrySet().iterator(); entryIt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) entryIt.next();
            BlockPhiState state = (BlockPhiState) entry.getValue();
            if (state.exposed || state.sources.size() != 1) {
                continue;
            }
            int newValue = ((Integer) state.sources.iterator().next()).intValue();
            if (newValue == state.currentSource) {
                continue;
            }
            if (state.currentSource != -1) {
                state.currentSource = newValue;
                changed = true;
                if (state.currentSource == -1) {
                    // Pointing at an unused phi: drop all sources
                    state.sources.clear();
                }
                state.checkInvariant();
            }
        }
        return changed;
    }

    /**
     * A block that assigns the register without reading it first never observes the incoming
     * value, so its sources are cleared. Renaming then starts it from a null value that no read
     * needs.
     */
    private boolean clearUnusedUses(Map states) {
        boolean changed = false;
        for (Iterator entryIt = states.entrySet().iterator(); entryIt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) entryIt.next();
            BlockPhiState state = (BlockPhiState) entry.getValue();
            if (!state.definedBefore && state.exposed) {
                if (!state.sources.isEmpty()) {
                    state.sources.clear();
                    changed = true;
                    state.checkInvariant();
                }
            }
        }
        return changed;
    }

}
