package obrilia;

/**
 * A place in a block where a value occurs. Equality and hashing use the block id; subclasses add
 * their position inside the block.
 */
public abstract class OccurrenceBase {
    public final int blockId;

    protected OccurrenceBase(int blockId) {
        this.blockId = blockId;
    }

    /** True when the occurrence is on the right-hand side of a statement with side effects. */
    public abstract boolean isRhsWithSideEffects();

    /** Applies the rewriter to the statement or jump holding the occurrence. */
    public abstract boolean matches(Rewriter rewriter);

    /**
     * Subclasses of StatementExpressionOccurrence count as statement occurrences too.
     */
    public boolean isStatementOccurrence() {
        return this instanceof StatementExpressionOccurrence;
    }

    /**
     * Two occurrences of the same class in the same block are equal even at different positions
     * unless a subclass overrides this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return blockId == ((OccurrenceBase) obj).blockId;
    }

    @Override
    public int hashCode() {
        // Hashing only on blockId keeps hashCode consistent with equals.
        return blockId;
    }
}
