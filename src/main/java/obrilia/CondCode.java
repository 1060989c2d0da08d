/*
 * Enumerates comparison conditions, pairing each operator symbol with a Signedness3 that is UNDEF
 * for the two equality codes and SIGNED or UNSIGNED for the eight ordering codes. The query
 * methods classify a code by direction, mirror() and negate() map between codes while keeping
 * signedness, and of() and toComparisonOp() convert to and from the sign-free ComparisonOp.
 */
package obrilia;

/**
 * A condition type occurring in binary comparison nodes.
 */
public enum CondCode {

    EQUAL("=="),
    NOT_EQUAL("!="),

    SIGNED_LESS("<", Signedness3.SIGNED),
    SIGNED_LESS_EQUAL("<=", Signedness3.SIGNED),
    SIGNED_MORE(">", Signedness3.SIGNED),
    SIGNED_MORE_EQUAL(">=", Signedness3.SIGNED),

    UNSIGNED_LESS("<", Signedness3.UNSIGNED),
    UNSIGNED_LESS_EQUAL("<=", Signedness3.UNSIGNED),
    UNSIGNED_MORE(">", Signedness3.UNSIGNED),
    UNSIGNED_MORE_EQUAL(">=", Signedness3.UNSIGNED),
    ;

    private final String symbol;

    /**
     * Set only by the two constructors and read by getSignedSymbol and getSign.
     */
    private Signedness3 sign;

    /**
     * Used by EQUAL and NOT_EQUAL, whose meaning does not depend on signedness.
     */
    private CondCode(String symbol) {
        this.symbol = symbol;
        this.sign = Signedness3.UNDEF;
    }

    private CondCode(String symbol, Signedness3 sign) {
        this.symbol = symbol;
        this.sign = sign;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Prefixes the symbol with the signedness, so SIGNED_LESS gives "s<", UNSIGNED_MORE_EQUAL
     * gives "u>=" and EQUAL stays "==".
     */
    public String getSignedSymbol() {
        if (sign == Signedness3.UNDEF) {
            return symbol;
        } else if (sign == Signedness3.SIGNED) {
            return "s" + symbol;
        } else if (sign == Signedness3.UNSIGNED) {
            return "u" + symbol;
        } else {
            throw new RuntimeException();
        }
    }

    public boolean isLess() {
        return this == SIGNED_LESS || this == UNSIGNED_LESS;
    }

    public boolean isLessEqual() {
        return this == SIGNED_LESS_EQUAL || this == UNSIGNED_LESS_EQUAL;
    }

    public boolean isMore() {
        return this == SIGNED_MORE || this == UNSIGNED_MORE;
    }

    /**
     * A loop test "counter < bound": the counter runs upwards.
     */
    public boolean isIncreasing() {
        // Only the strict LESS codes count; SIGNED_LESS_EQUAL and UNSIGNED_LESS_EQUAL return false
        // here.
        return isLess();
    }

    /**
     * A loop test "bound <= counter": the counter runs downwards.
     */
    public boolean isDecreasing() {
        // True only for the two LESS_EQUAL codes; the MORE and MORE_EQUAL codes return false.
        return isLessEqual();
    }

    public boolean isMoreEqual() {
        return this == SIGNED_MORE_EQUAL || this == UNSIGNED_MORE_EQUAL;
    }

    /**
     * Swaps the operands of this condition.
     * <p>
     * The conditions <code>mirror()</code> and {@link #negate()} are
     * different. For example, consider the negation of the condition
     * "a &lt; 3". It is "a &gt;= 3" which has the opposite semantics.
     * Consider the mirrored condition of "a &lt; 3" which is "3 &gt; a".
     * This condition has the same meaning as the non-mirrored condition.
     * </p>
     */
    public CondCode mirror() {
        // Reverses the direction and keeps the signedness, so "a s< 3" becomes SIGNED_MORE, read
        // as "3 s> a".
        switch (this) {
        case EQUAL:
        case NOT_EQUAL:
            return this;
        case SIGNED_LESS: return SIGNED_MORE;
        case SIGNED_LESS_EQUAL: return SIGNED_MORE_EQUAL;
        case SIGNED_MORE: return SIGNED_LESS;
        case SIGNED_MORE_EQUAL: return SIGNED_LESS_EQUAL;
        case UNSIGNED_LESS: return UNSIGNED_MORE;
        case UNSIGNED_LESS_EQUAL: return UNSIGNED_MORE_EQUAL;
        case UNSIGNED_MORE: return UNSIGNED_LESS;
        case UNSIGNED_MORE_EQUAL: return UNSIGNED_LESS_EQUAL;
        default:
            throw new RuntimeException("assertion error");
        }
    }

    /**
     * Flips strictness as well as direction and keeps the signedness, so UNSIGNED_LESS gives
     * UNSIGNED_MORE_EQUAL, and negating twice returns the original code.
     */
    public CondCode negate() {
        switch (this) {
        case EQUAL: return NOT_EQUAL;
        case NOT_EQUAL: return EQUAL;
        case SIGNED_LESS: return SIGNED_MORE_EQUAL;
        case SIGNED_LESS_EQUAL: return SIGNED_MORE;
        case SIGNED_MORE: return SIGNED_LESS_EQUAL;
        case SIGNED_MORE_EQUAL: return SIGNED_LESS;
        case UNSIGNED_LESS: return UNSIGNED_MORE_EQUAL;
        case UNSIGNED_LESS_EQUAL: return UNSIGNED_MORE;
        case UNSIGNED_MORE: return UNSIGNED_LESS_EQUAL;
        case UNSIGNED_MORE_EQUAL: return UNSIGNED_LESS;
        default:
            throw new RuntimeException("Do not know how to negate '"
                + this + "'");
        }
    }

    @Override
    public String toString() {
        // Omits the signedness, so SIGNED_LESS and UNSIGNED_LESS both print "<"; getSignedSymbol
        // keeps them apart.
        return symbol;
    }

    public boolean isRelational() {
        // False only for EQUAL and NOT_EQUAL.
        return isLess() || isLessEqual() || isMore() || isMoreEqual();
    }

    /**
     * @return the sign
     */
    public Signedness3 getSign() {
        return sign;
    }

    /**
     * The equality operators ignore sign, so of(EQUAL, x) is EQUAL for any x, including null. An
     * ordering operator needs SIGNED or UNSIGNED: of(LESS, UNSIGNED) gives UNSIGNED_LESS, but an
     * UNDEF sign or a null cmpType falls through to the exception.
     */
    public static CondCode of(ComparisonOp cmpType, Signedness3 sign) {
        if (cmpType == ComparisonOp.EQUAL) {
            return EQUAL;
        }
        if (cmpType == ComparisonOp.NOT_EQUAL) {
            return NOT_EQUAL;
        }
        if (sign == Signedness3.SIGNED && cmpType == ComparisonOp.LESS) {
            return SIGNED_LESS;
        }
        if (sign == Signedness3.SIGNED && cmpType == ComparisonOp.LESS_EQUAL) {
            return SIGNED_LESS_EQUAL;
        }
        if (sign == Signedness3.SIGNED && cmpType == ComparisonOp.MORE) {
            return SIGNED_MORE;
        }
        if (sign == Signedness3.SIGNED && cmpType == ComparisonOp.MORE_EQUAL) {
            return SIGNED_MORE_EQUAL;
        }
        if (sign == Signedness3.UNSIGNED && cmpType == ComparisonOp.LESS) {
            return UNSIGNED_LESS;
        }
        if (sign == Signedness3.UNSIGNED && cmpType == ComparisonOp.LESS_EQUAL) {
            return UNSIGNED_LESS_EQUAL;
        }
        if (sign == Signedness3.UNSIGNED && cmpType == ComparisonOp.MORE) {
            return UNSIGNED_MORE;
        }
        if (sign == Signedness3.UNSIGNED && cmpType == ComparisonOp.MORE_EQUAL) {
            return UNSIGNED_MORE_EQUAL;
        }
        throw new RuntimeException(
            "Bad arguments cmpType="+cmpType+" sign="+sign);
    }

    /**
     * Drops the signedness, and of(c.toComparisonOp(), c.getSign()) gives c back for every code c.
     * For example, SIGNED_LESS maps to LESS, and LESS with SIGNED maps back to SIGNED_LESS.
     */
    public ComparisonOp toComparisonOp() {
        if (this == EQUAL) {
            return ComparisonOp.EQUAL;
        }
        if (this == NOT_EQUAL) {
            return ComparisonOp.NOT_EQUAL;
        }
        if (isLess()) {
            return ComparisonOp.LESS;
        }
        if (isLessEqual()) {
            return ComparisonOp.LESS_EQUAL;
        }
        if (isMore()) {
            return ComparisonOp.MORE;
        }
        if (isMoreEqual()) {
            return ComparisonOp.MORE_EQUAL;
        }
        throw new RuntimeException();
    }

}
