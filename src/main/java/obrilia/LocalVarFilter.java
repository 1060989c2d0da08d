/*
 * Register filter for RegValuePropagationPass: when the pass is flags-only, only registers whose
 * bare name starts with cc_ or cmp_ pass; otherwise every register passes.
 */
package obrilia;

class LocalVarFilter extends AddressFilter {
    final RegValuePropagationPass owner;

    LocalVarFilter(RegValuePropagationPass owner) {
        this.owner = owner;
    }

    public boolean accepts(Register r) {
        if (owner.flagsOnly) {
            final String name = r.getBareName();
            return name.startsWith("cc_") || name.startsWith("cmp_");
        }

        return true;
    }

    @Override
    public boolean accept(Object address) {
        // The address is cast, so every address given here must be a Register.
        return accepts((Register) address);
    }
}
