/*
 * Rewrites a block graph in place using its region graph, in two phases run in a fixed order.
 * First, in each ACTIVE loop, an update of the form d = r + c inside the loop body, together with
 * the phi assignments that read d, is replaced by a closed-form assignment initial + current * c
 * in the loop's visible start block. Then each two-way branch whose arms are single blocks with
 * one assignment each, feeding a two-operand phi in the join block, becomes one ternary assignment
 * at the end of the head block, and the arm blocks are deleted. Both phases read region IDs and
 * edit block bodies and jumps through the two shared containers.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transforms some kinds of branch regions into ternary expressions and replaces
 * counter updates in active loops by expressions of the loop's current value.
 */
public class TernaryRegionPass {
    private final static Logger LOG = Logger.forClass(TernaryRegionPass.class);
    private final BlockContainer blocks;
    /**
     * Region graph used only to find branch and loop shapes; a null value fails in the first phase
     * and is then reported by the dump in run.
     */
    private final BlockContainer regions;

    public TernaryRegionPass(BlockContainer blocks, BlockContainer regions) {
        this.blocks = blocks;
        this.regions = regions;
    }

    public void run() {
        // Any throwable, including assertion errors, is logged, both containers are printed to
        // standard error, and the error is rethrown through FileUtils.asRuntimeException.
        try {
            // process active regions
            processActiveRegions();
            // rewrite ternaries
            rewriteTernaries();
        } catch (Throwable e) {
            LOG.error("Failed to transform regions. Will dump blocks and regions (if available).", e);
            blocks.dump(System.err, "Final blocks");
            if (regions == null) {
                System.err.println("no region container set");
            } else {
                regions.dump(System.err, "Final regions");
            }
            throw FileUtils.asRuntimeException(e);
        }
    }

    private void rewriteTernaries() {
        for (Region region : (List<Region>) regions.getBlocks()) {
            if (region instanceof BranchRegion) {
                BranchRegion branch = (BranchRegion) region;
                // Only two-way branches are folded, and only when the second member is not the
                // join region itself; otherwise one side goes straight to the join and there is no
                // second assignment block.
                if (branch.getRegionIds().length == 2 && branch.getRegionIds()[1] != branch.getJoinRegionId()) {
                    Region first = (Region) regions.getBlock(branch.getRegionIds()[0]);
                    Region second = (Region) regions.getBlock(branch.getRegionIds()[1]);
                    Region start = (Region) regions.getBlock(branch.getStartRegionId());
                    Region join = (Region) regions.getBlock(branch.getJoinRegionId());
                    // Both arms must be single block regions, so each arm is exactly its entry
                    // block and nested regions are left alone.
                    if (first instanceof BlockRegion && second instanceof BlockRegion) {
                        // The head is the exit block of the start region; the phi is searched in
                        // the entry block of the join region.
                        tryTernary(start.getExitRegionBlock(), first.getEntryRegionBlock(), second.getEntryRegionBlock(), join.getEntryRegionBlock());
                    }
                }
            }
        }
    }

    private void tryTernary(BasicBlock head, BasicBlock thenBlock, BasicBlock elseBlock, BasicBlock join) {
        // The head must end in exactly two jumps; the first jump's condition is used to select the
        // then value.
        assert head.jumps.size() == 2;
        // Each arm must hold exactly one statement, so deleting the arm blocks discards nothing
        // but the two assignments being folded.
        if (thenBlock.body.size() != 1 || elseBlock.body.size() != 1) {
            return;
        }
        Statement thenStmt = thenBlock.body.get(0);
        Statement elseStmt = elseBlock.body.get(0);
        if (!(thenStmt instanceof Assignment) || !(elseStmt instanceof Assignment)) {
            return;
        }
        Assignment thenAssign = (Assignment) thenStmt;
        Assignment elseAssign = (Assignment) elseStmt;
        // A void assignment has no register that a phi could read, so no ternary is formed.
        if (thenAssign.getDest() == null || elseAssign.getDest() == null) {
            return;
        }
        Assignment joinAssign = findTernaryAssignment(join, thenAssign.getDest(), elseAssign.getDest());
        if (joinAssign == null) {
            return;
        }
        logMessage("Replace blocks " + thenBlock.index + " and " + elseBlock.index + " with a ternary at the end of block " + head.index);
        // Example: head jumps if c to B1, else to B2, B1 holds x1 = 5, B2 holds x2 = 7, and the
        // join holds x3 = phi x1, x2; afterwards the head ends with x3 = c ? 5 : 7 (simplified),
        // the phi is gone, the head jumps only to the join, and B1 and B2 are removed.
        Expression2 ternary = new Ternary(head.jumps.get(0).getCondition(), thenAssign.getSrc(), elseAssign.getSrc());
        head.body.add(new Assignment(EffectKind.NORMAL, ternary.simplified(), joinAssign.getDest()));
        // remove the phi assignment from the join block
        boolean ok = join.body.remove(joinAssign);
        assert ok;
        // add direct jump from head to join block
        head.jumps.clear();
        head.jumps.add(new BlockJump(null, join.index));
        // remove now unused blocks
        blocks.removeBlockById(thenBlock.index);
        blocks.removeBlockById(elseBlock.index);
    }

    // search for an assignment that is like "var4 = phi var5, var6"
    private Assignment findTernaryAssignment(BasicBlock block, Register a, Register b) {
        // The two arm destinations must differ, since the containment test below would otherwise
        // accept a phi that names one register twice.
        assert !a.equals(b);
        for (Statement stmt : block.body) {
            // The casts assume that each statement reporting isBranch here is a PHI-kind
            // Assignment, whose source Assignment.validate asserts to be a Phi.
            if (stmt.isBranch()) {
                Assignment assign = (Assignment) stmt;
                List<Expression2> operands = ((Phi) assign.getValue()).getChildren();
                // Operand order is ignored; the first matching phi is returned, and null means no
                // fold.
                if (operands.size() == 2 && operands.contains(a) && operands.contains(b)) {
                    return assign;
                }
            }
        }
        return null;
    }

    private void processActiveRegions() {
        // Dominators are computed once before any edit; the loop phase below changes only
        // statement bodies, never jumps, so these results stay valid for every loop.
        Dominators dominators = new Dominators(blocks);
        dominators.compute();

        for (Region region : (List<Region>) regions.getBlocks()) {
            if (region instanceof LoopRegion) {
                LoopRegion loop = (LoopRegion) region;
                if (loop.getState() == LoopState.ACTIVE) {
                    processLoop(loop, dominators);
                }
            }
        }
    }

    private void processLoop(LoopRegion loop, Dominators dominators) {
        // The inner loop region supplies the hidden start region and the update region that bound
        // the searched body.
        LoopRegion2 loopRegion = (LoopRegion2) regions.getBlock(loop.getInnerLoopId());
        // find blocks that contain the loop body (but not necessarily any inner loop blocks)
        List<Integer> ids = blocksInLoop(loopRegion.getHiddenLoopStartRegionId(), loopRegion.getUpdateRegionId(), dominators);
        // search statements that look like a "n = n + expr"
        List<ExprPair> pairs = new ArrayList<>();
        for (int blockId : ids) {
            BasicBlock block = (BasicBlock) blocks.getBlock(blockId);
            for (Statement stmt : block.body) {
                if (stmt instanceof Assignment) {
                    Assignment assign = (Assignment) stmt;
                    // Only assignments with a destination and a two-operand addition are
                    // candidates.
                    if (assign.getDest() != null && assign.getSrc() instanceof AddNode) {
                        List<Expression2> operands = ((AddNode) assign.getValue()).getChildren();
                        if (operands.size() == 2) {
                            Expression2 op1 = operands.get(0);
                            Expression2 op2 = operands.get(1);
                            // try to find one operand that is a register and one that is an integer constant
                            Register register = null;
                            // If both operands are registers the second one wins, and likewise for
                            // constants, so either order is accepted: r5 = 4 + r2 gives register
                            // r2 and constant 4.
                            if (op1 instanceof Register) {
                                register = (Register) op1;
                            }
                            if (op2 instanceof Register) {
                                register = (Register) op2;
                            }
                            IntConst constant = null;
                            if (op1 instanceof IntConst) {
                                constant = (IntConst) op1;
                            }
                            if (op2 instanceof IntConst) {
                                constant = (IntConst) op2;
                            }
                            // The register operand only acts as a filter and is not compared with
                            // the destination; assignments to the loop's next expression are
                            // excluded, and the pair records the destination with the constant.
                            if (register != null && constant != null && !loop.getNextExpr().equals(assign.getDest())) {
                                pairs.add(new ExprPair(assign.getDest(), constant));
                            }
                        }
                    }
                }
            }
        }
        // Pairs are collected first and processed afterwards because processPair removes
        // statements from the very bodies iterated above.
        for (ExprPair pair : pairs) {
            processPair(loop, dominators, pair);
        }
    }

    private void processPair(LoopRegion loop, Dominators dominators, ExprPair pair) {
        // use a variable analyzer to find all occurrences of the assigned register
        List<OccurrenceBase> occurrences = new VariableAnalyzer(blocks).analyze().getDefinition(pair.register).allReferences();
        List<StatementExpressionOccurrence> removals = new ArrayList<>();
        // search the occurrence on the left-hand side (we will delete it later)
        StatementExpressionOccurrence first = findLhsOccurrence(occurrences);
        removeOccurrence(first, occurrences);
        removals.add(first);
        Set<Register> set = new HashSet<>();
        Set<Phi> uniqPhis = new HashSet<>();
        // search the phi assignments that use the register
        List<OccurrenceBase> phiOccurrences = new ArrayList<>();
        // Every remaining use inside a PHI-kind assignment is queued for removal, its Phi is
        // collected by equality and its destination becomes a register to redefine.
        for (OccurrenceBase occ : occurrences) {
            if (occ instanceof StatementExpressionOccurrence) {
                StatementExpressionOccurrence stmtOcc = (StatementExpressionOccurrence) occ;
                if (stmtOcc.statement instanceof Assignment) {
                    Assignment assign = (Assignment) stmtOcc.statement;
                    if (assign.isBranch()) {
                        phiOccurrences.add(occ);
                        uniqPhis.add((Phi) assign.getSrc());
                        set.add(assign.getDest());
                        removals.add(stmtOcc);
                    }
                }
            }
        }
        assert phiOccurrences.size() >= 1;
        for (OccurrenceBase occ : phiOccurrences) {
            removeOccurrence(occ, occurrences);
        }
        // After the definition and phi uses are taken out no other use may remain, and all phi
        // uses must share one equal Phi.
        assert occurrences.isEmpty();
        assert uniqPhis.size() == 1;
        Phi phi = uniqPhis.iterator().next();
        // The phi operands are copied so the Phi is left untouched; the operand other than the
        // updated register is the value on loop entry, e.g. phi r0, r5 with register r5 gives
        // initial r0.
        List<Expression2> ops2 = new ArrayList<>(phi.getChildren());
        boolean ok = ops2.remove(pair.register);
        assert ok;
        assert ops2.size() == 1;
        Expression2 initial = ops2.get(0);
        // the new assignments are added to the visible loop start block
        LoopRegion2 loopRegion = (LoopRegion2) regions.getBlock(loop.getInnerLoopId());
        BlockRegion startRegion = (BlockRegion) regions.getBlock(loopRegion.getVisibleLoopStartRegionId());
        BasicBlock startBlock = (BasicBlock) blocks.getBlock(startRegion.getBlockId());

        Expression2 current = loop.getCurrentExpr();
        // multiply
        AssociativeOp product = new SignedMultiply(current, pair.expression);
        // The equal traits tie the product to the constant and the sum to both its parts, as
        // Assignment does for source and destination.
        product.addEqualTrait(pair.expression);
        // and add the initial value
        AddNode sum = new AddNode(initial, product);
        sum.addEqualTrait(initial);
        sum.addEqualTrait(product);
        // Example: initial 10, constant 3 and current value i give 10 + i * 3 before
        // simplification.
        Expression2 value = sum.simplified();
        // assign the calculated value to the appropriate registers. for the first register,
        // use the calculated value, for all others use the first register as value.
        List<Register> regs2 = new ArrayList<>(set);
        int size = regs2.size();
        for (int i = 0; i < size; i++) {
            Register reg = regs2.get(i);
            Assignment assign = new Assignment(EffectKind.NORMAL, value, reg);
            startBlock.body.add(assign);
            if (i == 0) {
                value = reg;
            }
        }
        // remove the original definition and phi assignments
        for (StatementExpressionOccurrence occurrence : removals) {
            // Removal happens only after the new assignments exist; each queued statement must
            // still be in its recorded block, matched by equals.
            boolean ok2 = ((BasicBlock) blocks.getBlock(occurrence.blockId)).body.remove(occurrence.statement);
            assert ok2;
        }
    }

    /**
     * Returns the single left-hand-side occurrence, asserting there is at most one, or null when
     * there is none.
     */
    private StatementExpressionOccurrence findLhsOccurrence(List<OccurrenceBase> occurrences) {
        StatementExpressionOccurrence found = null;
        for (OccurrenceBase occ : occurrences) {
            if (occ instanceof StatementExpressionOccurrence) {
                StatementExpressionOccurrence stmtOcc = (StatementExpressionOccurrence) occ;
                if (stmtOcc.inLhs) {
                    assert found == null;
                    found = stmtOcc;
                }
            }
        }
        return found;
    }

    private void removeOccurrence(OccurrenceBase occ, List<OccurrenceBase> occurrences) {
        boolean ok = occurrences.remove(occ);
        assert ok;
    }

    private boolean inLoopBlock(int startRegion, int endRegion, Dominators dominators, int blockId) {
        int startBlockId = ((Region) regions.getBlock(startRegion)).getEntryRegionBlock().index;
        int endBlockId = ((Region) regions.getBlock(endRegion)).getExitRegionBlock().index;
        // With the sets as named, a block qualifies when the start's entry block dominates it and
        // it post-dominates that block, and when it dominates the end's exit block and that block
        // post-dominates it, i.e. it lies on every path from start to end.
        return dominators.getDominatedBlocks(startBlockId).contains(blockId)
                && dominators.getPostDominatedBlocks(blockId).contains(startBlockId)
                // check for use of end
                && dominators.getDominatedBlocks(blockId).contains(endBlockId)
                && dominators.getPostDominatedBlocks(endBlockId).contains(blockId);
    }

    private List<Integer> blocksInLoop(int startRegion, int endRegion, Dominators dominators) {
        List<Integer> list = new ArrayList<>();
        // Every block of the graph is tested, and the result follows the order of getBlocks.
        for (BasicBlock block : (List<BasicBlock>) blocks.getBlocks()) {
            if (inLoopBlock(startRegion, endRegion, dominators, block.index)) {
                list.add(block.index);
            }
        }
        return list;
    }

    // messages are currently discarded
    private void logMessage(String message) {
    }

}
