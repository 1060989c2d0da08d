/*
 * Immutable block-call statement holding a condition expression and three integer indices, all
 * fixed by the constructor together with the label passed to the superclass.
 */
package obrilia;

public class IfStatement extends BlockCallStatement {
    private final Expression2 value;
    private final int firstIndex;
    private final int secondIndex;
    private final int thirdIndex;

    public IfStatement(Expression2 value, int firstIndex, int secondIndex, int thirdIndex, int label) {
        super(label);
        this.value = value;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.thirdIndex = thirdIndex;
    }

    public Expression2 getValue() {
        return value;
    }

    public Expression2 getCondition() { return value; }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    public int getThirdIndex() {
        return thirdIndex;
    }

    /**
     * getStart, getLimit and getStep return the same three indices as getFirstIndex,
     * getSecondIndex and getThirdIndex, in that order.
     */
    public int getStart() { return firstIndex; }

    public int getLimit() { return secondIndex; }

    public int getStep() { return thirdIndex; }

    /**
     * Rewriting is not supported: applyTransform throws a RuntimeException, so a rewriter must
     * never be applied to this statement.
     */
    @Override
    public boolean applyTransform(Rewriter transform) {
        throw new RuntimeException();
    }
}
