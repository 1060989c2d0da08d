/*
 * Builds a symbol predicate step by step: each with method sets one criterion once, as its
 * assertion checks, and returns the same filter for chaining. matches accepts a symbol only when
 * it equals every criterion that was set, and unset criteria accept anything.
 */
package obrilia;

import java.util.HashSet;
import java.util.Set;

public class SymbolFilter {
    private Address address;
    private String name;
    private Set kinds;
    private Set scopes;

    public static SymbolFilter create() {
        return new SymbolFilter();
    }

    private SymbolFilter() {
    }

    public SymbolFilter withAddress(Address address) {
        assert this.address == null;

        this.address = address;
        return this;
    }

    public SymbolFilter withName(String name) {
        assert this.name == null;

        this.name = name;
        return this;
    }

    /**
     * Copies the kinds into a set; passing no kinds leaves an empty, non-null set, so matches then
     * rejects every symbol.
     */
    public SymbolFilter withKinds(SymbolKind... kinds) {
        assert this.kinds == null;

        this.kinds = new HashSet(FileUtils.listOf(kinds));
        return this;
    }

    public SymbolFilter withKind(SymbolKind kind) {
        return withKinds(kind);
    }

    public SymbolFilter withScopes(SymbolScope... scopes) {
        assert this.scopes == null;

        this.scopes = new HashSet(FileUtils.listOf(scopes));
        return this;
    }

    public boolean matches(AsmOwner symbol) {
        return this.address != null && !symbol.getAddress().equals(this.address)?false:(this.name != null && !symbol.getName().equals(this.name)?false:(this.kinds != null && !this.kinds.contains(symbol.getKind())?false:this.scopes == null || this.scopes.contains(symbol.getScope())));
    }
}
