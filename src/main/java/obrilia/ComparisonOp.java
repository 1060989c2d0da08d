package obrilia;

/**
 * A comparison operator occurring in binary comparison nodes.
 */
public enum ComparisonOp {

    EQUAL("=="), NOT_EQUAL("!="),
    LESS("<"), LESS_EQUAL("<="),
    MORE(">"), MORE_EQUAL(">="),
    ;

    private final String symbol;

    private ComparisonOp(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Swaps the arguments to this condition (i.e. "a>b" =&lt;&gt; "b&lt;a").
     */
    public ComparisonOp mirror() {
        switch (this) {
        case LESS:
            return MORE;
        case LESS_EQUAL:
            return MORE_EQUAL;
        case MORE:
            return LESS;
        case MORE_EQUAL:
            return LESS_EQUAL;
        case EQUAL:
        case NOT_EQUAL:
            return this;
        default:
            throw new RuntimeException("assertion error");
        }
    }

    /**
     * Indicates whether this is an ordering comparison (and not an
     * equality comparison). An ordering comparison treats the arguments
     * in a special way.
     * @return <code>true</code> if this value denotes an ordering
     *   comparison, <code>false</code> if it denotes an equality
     *   comparison
     */
    public boolean isOrdering() {
        // Everything except EQUAL and NOT_EQUAL counts as ordering, so new constants are ordering
        // by default.
        return this != EQUAL && this != NOT_EQUAL;
    }

    /**
     * Returns this comparison operator's corresponding comparison
     * operator negation. For example, the negation of {@link #EQUAL}
     * is {@link #NOT_EQUAL}.
     */
    public ComparisonOp negate() {
        switch (this) {
        case EQUAL:
            return NOT_EQUAL;
        case NOT_EQUAL:
            return EQUAL;
        case LESS:
            return MORE_EQUAL;
        case LESS_EQUAL:
            return MORE;
        case MORE:
            return LESS_EQUAL;
        case MORE_EQUAL:
            return LESS;
        default:
            throw new RuntimeException("Do not know how to negate '"
                + this + "'");
        }
    }

    @Override
    public String toString() {
        return symbol;
    }

}
