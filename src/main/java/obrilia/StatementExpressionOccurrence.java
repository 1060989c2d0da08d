/*
 * Records where a sub-expression occurs: the block id, the statement index, the statement itself,
 * and whether it sits on the left or right side. Equality and hashing add only the statement index
 * to the base class's result, and ordering goes by block, then statement index.
 */
package obrilia;

/**
 * Describes a sub-expression in a statement.
 *
 */
public class StatementExpressionOccurrence extends OccurrenceBase implements Comparable {

    public final int statementIndex;
    public final Statement statement;
    public final boolean inLhs;
    public final boolean inRhs;

    public StatementExpressionOccurrence(int blockId, int statementIndex, Statement statement, boolean inLhs, boolean inRhs) {
        super(blockId);
        this.statementIndex = statementIndex;
        this.statement = statement;
        this.inLhs = inLhs;
        this.inRhs = inRhs;
    }

    /**
     * statement, inLhs and inRhs take no part in equality, so two occurrences at the same
     * statement index with equal base state compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        StatementExpressionOccurrence that = (StatementExpressionOccurrence) o;

        if (statementIndex != that.statementIndex) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + statementIndex;
        return result;
    }

    @Override
    public boolean isRhsWithSideEffects() {
        if (inRhs) {
            if (statement instanceof Assignment) {
                return ((Assignment) statement).getValue().hasFalseResult();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "StatementExpressionOccurrence{" +
                "blockId=" + blockId +
                ", statementIndex=" + statementIndex +
                ", statement=" + statement +
                ", inLhs=" + inLhs +
                ", inRhs=" + inRhs +
                '}';
    }

    @Override
    public boolean matches(Rewriter rewriter) {
        return statement.applyTransform(rewriter);
    }

    /**
     * Orders by blockId, then by statementIndex; only the same object yields 0, and two distinct
     * objects at the same block and statement throw a RuntimeException.
     */
    public int compareOrder(StatementExpressionOccurrence that) {
        if (this.blockId < that.blockId) {
            return -1;
        }
        if (this.blockId > that.blockId) {
            return +1;
        }
        if (this.statementIndex < that.statementIndex) {
            return -1;
        }
        if (this.statementIndex > that.statementIndex) {
            return +1;
        }
        if (that == this) {
            return 0;
        }
        throw new RuntimeException();
    }

    @Override
    public int compareTo(Object o) {
        final StatementExpressionOccurrence that = (StatementExpressionOccurrence) o;
        return compareOrder(that);
    }

}
