/*
 * Decides which computed values RegValuePropagationPass may propagate. Phis and values with a
 * false result are always refused; when registers are preserved, values with a true result are
 * refused too.
 */
package obrilia;

class RegPropagationFilter extends AddressFilter {
    final RegValuePropagationPass owner;

    RegPropagationFilter(RegValuePropagationPass owner) {
        this.owner = owner;
    }

    public boolean accepts(Expression2 calcAddr) {
        if (calcAddr instanceof Phi)
            return false;

        if (calcAddr.hasFalseResult())
            return false;

        if (owner.preserveRegs) {
            if (calcAddr.hasTrueResult())
                return false;
        }

        return true;
    }

    @Override
    public boolean accept(Object address) {
        return accepts((Expression2) address);
    }
}
