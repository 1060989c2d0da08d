package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A candidate induction variable: a two-input phi v = PHI(a, b) in a loop header, where a is the
 * value on loop entry and b = v + c the value after one trip. InductionAnalyzer fills in the
 * definitions, uses and guarding jumps, then narrows the candidates in stages (resolveDirection,
 * bindBlocks, resolveGuards, checkGuardBlocks, computeIncrease); each stage relies on the fields
 * set by the ones before.
 */
public class InductionVar {
    private final InductionAnalyzer analyzer;

    /** The phi assignment. */
    final StmtPosition startDef;
    /** Definition of the phi's entry value (after resolveDirection). */
    StmtPosition firstDef;
    /** Definition of the phi's value after one trip (after resolveDirection). */
    StmtPosition secondDef;

    /** A jump that tests the phi value. */
    BlockOrderChecker lowerGuard;
    /** A jump that tests the entry value. */
    BlockOrderChecker upperGuard;
    /** A jump that tests the value after one trip. */
    BlockOrderChecker steadyGuard;
    /** The jump that bounds the loop, chosen by resolveGuards. */
    BlockOrderChecker guard;

    /** The loop whose header holds the phi. */
    Loop loopBlock;
    /**
     * 0 when no jump bounds the variable, 1 when the guard tests the phi value, 2 when it tests
     * the value after one trip.
     */
    int resolution;

    Expression2 initialValue;
    Expression2 incrementValue;
    /** The start value of the range. */
    Expression2 baseValue;
    /** The bound the guard compares against. */
    Expression2 stepValue;
    /** The number of trips as an expression when it is not a known constant. */
    Expression2 countExpr;
    /** The constant change per trip. */
    int increase;
    /** The number of trips when it is a known constant. */
    int tripCount;
    /** True when tripCount is known. */
    boolean divisible;
    private CondCode guardOperator;

    /** Statements using the phi value. */
    final List sameBlockUses = new ArrayList();
    /** Statements using the entry value. */
    final List exitUses = new ArrayList();
    /** Statements using the value after one trip. */
    final List loopUses = new ArrayList();

    public InductionVar(InductionAnalyzer analyzer, Assignment phiAsgn, BasicBlock block) {
        this.analyzer = analyzer;
        this.startDef = new StmtPosition(phiAsgn, (BasicBlock3) block);
    }

    public Register getValue() {
        return ((Assignment) startDef.stmt).getTarget();
    }

    public Phi getHeaderValue() {
        return (Phi) ((Assignment) startDef.stmt).getValue();
    }

    public void setFirstDef(Assignment asgn, BasicBlock block) {
        firstDef = new StmtPosition(asgn, (BasicBlock3) block);
    }

    public void setSecondDef(Assignment asgn, BasicBlock block) {
        secondDef = new StmtPosition(asgn, (BasicBlock3) block);
    }

    public void addUse(Statement stmt, BasicBlock block) {
        sameBlockUses.add(new StmtPosition(stmt, (BasicBlock3) block));
    }

    public void addSameBlockUse(Statement stmt, BasicBlock block) {
        exitUses.add(new StmtPosition(stmt, (BasicBlock3) block));
    }

    public void addOtherUse(Statement stmt, BasicBlock block) {
        loopUses.add(new StmtPosition(stmt, (BasicBlock3) block));
    }

    public void setLowerGuard(BlockJump jump, BasicBlock block) {
        lowerGuard = new BlockOrderChecker(this, jump, (BasicBlock3) block);
    }

    public void setUpperGuard(BlockJump jump, BasicBlock block) {
        upperGuard = new BlockOrderChecker(this, jump, (BasicBlock3) block);
    }

    public void setSteadyGuard(BlockJump jump, BasicBlock block) {
        steadyGuard = new BlockOrderChecker(this, jump, (BasicBlock3) block);
    }

    /**
     * Both phi inputs must be defined and exactly one of them must be computed from the phi value;
     * that one becomes the second definition, swapping the first/second fields when needed.
     */
    public boolean resolveDirection() {
        if (firstDef == null || secondDef == null)
            return false;
        boolean firstRefers = valueOf(firstDef).dependsOn(getValue());
        boolean secondRefers = valueOf(secondDef).dependsOn(getValue());
        if (firstRefers == secondRefers)
            return false;
        if (firstRefers) {
            StmtPosition def = firstDef;
            firstDef = secondDef;
            secondDef = def;
            List uses = new ArrayList(exitUses);
            exitUses.clear();
            exitUses.addAll(loopUses);
            loopUses.clear();
            loopUses.addAll(uses);
            BlockOrderChecker jump = upperGuard;
            upperGuard = steadyGuard;
            steadyGuard = jump;
        }
        return true;
    }

    /**
     * The phi must sit in the header of a loop, the update inside that loop and the entry value
     * outside it, and the update must have the linear form v + c.
     */
    public boolean bindBlocks(Map dominates_map) {
        loopBlock = (Loop) dominates_map.get(startDef.block.index);
        if (loopBlock == null || loopBlock.header != startDef.block.index)
            return false;
        if (!loopBlock.body.contains(secondDef.block.index) || loopBlock.body.contains(firstDef.block.index))
            return false;
        Expression2 update = valueOf(secondDef);
        if (!(update instanceof AddNode))
            return false;
        AddNode sum = (AddNode) update;
        List others = new ArrayList();
        boolean found = false;
        for (int i = 0; i < sum.childCount(); i++) {
            Expression2 child = sum.getChild(i);
            if (!found && child.equals(getValue()))
                found = true;
            else if (child.dependsOn(getValue()))
                return false;
            else
                others.add(child);
        }
        if (!found || others.isEmpty())
            return false;
        initialValue = valueOf(firstDef);
        incrementValue = others.size() == 1 ? (Expression2) others.get(0) : new AddNode(others).simplified();
        return true;
    }

    /**
     * Picks the jump that bounds the variable: a comparison of the phi value or of the updated
     * value with an expression that does not change in the loop. A test of the entry value does not
     * bound the loop. Without such a jump the variable is kept with resolution 0.
     */
    public boolean resolveGuards(Map dominates_map) {
        resolution = 0;
        guard = null;
        Register tested = null;
        if (steadyGuard != null) {
            guard = steadyGuard;
            tested = ((Assignment) secondDef.stmt).getTarget();
            resolution = 2;
        } else if (lowerGuard != null) {
            guard = lowerGuard;
            tested = getValue();
            resolution = 1;
        }
        baseValue = initialValue;
        if (guard == null)
            return true;
        Expression2 condition = guard.origin.getCondition();
        if (!(condition instanceof CompareExpr))
            return false;
        CompareExpr compare = (CompareExpr) condition;
        Expression2 left = compare.getChild(0);
        Expression2 right = compare.getChild(2);
        guardOperator = compare.getOperator();
        if (left.equals(tested) && !right.dependsOn(getValue())) {
            stepValue = right;
        } else if (right.equals(tested) && !left.dependsOn(getValue())) {
            stepValue = left;
            guardOperator = guardOperator.mirror();
        } else {
            return false;
        }
        return guardOperator != CondCode.EQUAL;
    }

    /**
     * The guard must lie in a block of the variable's own loop, before the blocks using the phi
     * value when it tests the phi value and not before them when it tests the updated value. The
     * update itself is not counted as a use.
     */
    public boolean checkGuardBlocks(Map dominates_map) {
        if (guard == null)
            return true;
        if (dominates_map.get(guard.block.index) != loopBlock)
            return false;
        List uses = new ArrayList(sameBlockUses);
        for (int i = uses.size() - 1; i >= 0; i--) {
            if (((StmtPosition) uses.get(i)).stmt == secondDef.stmt)
                uses.remove(i);
        }
        if (resolution == 1)
            return guard.allLater(uses);
        return guard.allEarlier(uses);
    }

    /**
     * The change per trip must be a nonzero constant. With constant start and bound the trip count
     * is computed; otherwise it is kept as an expression.
     */
    public boolean computeIncrease() {
        if (!(incrementValue instanceof IntConst))
            return false;
        increase = (int) ((IntConst) incrementValue).getLongValue();
        if (increase == 0)
            return false;
        divisible = false;
        tripCount = 0;
        countExpr = null;
        if (guard == null)
            return true;
        // The loop goes on while the condition holds, so "v < n" runs (n - start) / step times.
        int extra = guardOperator.isLessEqual() || guardOperator.isMoreEqual() ? 1 : 0;
        long step = Math.abs((long) increase);
        if (baseValue instanceof IntConst && stepValue instanceof IntConst) {
            long distance = ((IntConst) stepValue).getLongValue() - ((IntConst) baseValue).getLongValue();
            distance = Math.abs(distance) + extra;
            tripCount = (int) ((distance + step - 1) / step);
            divisible = true;
        } else {
            // Every node gets the size of the variable, as constants copied from the guard may
            // carry none.
            int size = getValue().size == null ? Expression2.getDefaultSize() : getValue().size.getSize();
            Expression2 bound = stepValue instanceof IntConst
                    ? InstructionEmitter.intConst(((IntConst) stepValue).getLongValue(), size) : stepValue.simplified();
            Expression2 start = baseValue instanceof IntConst
                    ? InstructionEmitter.intConst(((IntConst) baseValue).getLongValue(), size) : baseValue.simplified();
            // As above: a falling variable runs from its start down to the bound, and the
            // distance is rounded up to whole steps.
            Expression2 negated = new NegExpr(increase > 0 ? start : bound);
            negated.addSizeTrait2(size);
            Expression2 distance = new AddNode(increase > 0 ? bound : start, negated);
            distance.addSizeTrait2(size);
            if (extra + step - 1 != 0) {
                distance = new AddNode(distance, InstructionEmitter.intConst(extra + step - 1, size));
                distance.addSizeTrait2(size);
            }
            distance = new UnsignedDivide(distance, InstructionEmitter.intConst(step, size));
            distance.addSizeTrait2(size);
            countExpr = distance.simplified();
        }
        return true;
    }

    /** Variables of the same loop advance in step with each other. */
    public boolean isCompatibleWith(InductionVar other) {
        return loopBlock == other.loopBlock;
    }

    private static Expression2 valueOf(StmtPosition def) {
        return ((Assignment) def.stmt).getValue();
    }

    @Override
    public String toString() {
        return "InductionVar(" + getValue() + " in " + loopBlock + ")";
    }
}
