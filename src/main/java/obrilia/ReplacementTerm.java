package obrilia;

import java.util.List;

/**
 * Result of splitting a sum into a constant offset and leftover terms.
 */
class ReplacementTerm {
    private final Expression2 base;
    final long offset;
    private final List terms;


    ReplacementTerm(long offset, List terms, Expression2 base) {
        this.offset = offset;
        this.terms = terms;
        this.base = base;
    }


    /**
     * A null register keeps the original sum; adding to terms changes that list in place. A new sum
     * is linked to the original, so it has the original's size.
     */
    final Expression2 appendTerm(Expression2 newRegister) {
        if (newRegister == null) {
            return this.base;
        } else if (this.terms.isEmpty()) {
            return newRegister;
        } else {
            this.terms.add(newRegister);
            Expression2 sum = new AddNode(this.terms);
            sum.addEqualTrait(this.base);
            return sum;
        }
    }
}
