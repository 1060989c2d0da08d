/*
 * Keeps symbols in a hash set and answers every query by scanning that set through a SymbolFilter.
 * Lookups by address resolve ties in favour of a user-scoped symbol, while lookups by name expect
 * at most one match. addSymbol keeps names distinct by appending a running counter to a clashing
 * name.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SymbolTable {
    private final Set symbols = new HashSet();
    private int renameCounter = 0;

    /**
     * No match gives null and one match gives that symbol. With several matches, exactly one
     * USER-scoped symbol must be among them, so a BINARY and a USER symbol at one address yield
     * the USER one, while two USER symbols throw. Passing no kinds matches nothing and returns
     * null.
     */
    @Nullable
    public AsmOwner findSymbol(Address loc, SymbolKind... kinds) {
        Set result = this.filterSymbols(SymbolFilter.create().withAddress(loc).withKinds(kinds));
        if(result.isEmpty()) {
            return null;
        } else if(result.size() == 1) {
            return (AsmOwner) result.iterator().next();
        } else {
            Set result2 = new HashSet();
            Iterator it = result.iterator();

            while(it.hasNext()) {
                AsmOwner symbol = (AsmOwner)it.next();
                if(symbol.getScope() == SymbolScope.USER) {
                    result2.add(symbol);
                }
            }

            if(result2.size() == 1) {
                return (AsmOwner)result2.iterator().next();
            } else {
                throw new RuntimeException("More than one symbol at " + loc + ": " + result);
            }
        }
    }

    /**
     * Only functions may be created here, as the assertion checks, and a new symbol is added
     * through addSymbol.
     */
    public AsmOwner findOrCreateSymbol(Address loc, SymbolKind kind) {
        AsmOwner symbol = this.findSymbol(loc, kind);
        if(symbol != null) {
            return symbol;
        } else {
            assert kind == SymbolKind.FUNCTION;

            AsmOwner newSymbol = AsmOwner.forAddress(loc);
            this.addSymbol(newSymbol);
            return newSymbol;
        }
    }

    public Set filterSymbols(SymbolFilter filter) {
        Set result = new HashSet();
        Iterator it = this.symbols.iterator();

        while(it.hasNext()) {
            AsmOwner symbol = (AsmOwner)it.next();
            if(filter.matches(symbol)) {
                result.add(symbol);
            }
        }

        return result;
    }

    /**
     * Expects at most one match; with assertions off, several matches return whichever the set
     * iterates first.
     */
    @Nullable
    public AsmOwner findUniqueSymbol(SymbolFilter filter) {
        Set result = this.filterSymbols(filter);
        if(result.isEmpty()) {
            return null;
        } else {
            assert result.size() == 1;

            return (AsmOwner)result.iterator().next();
        }
    }

    /**
     * Address-like names resolve to the function at that address, or else to a new symbol for the
     * address that is not added to the table. Other names must match a symbol, or a
     * NoSuchElementException is thrown.
     */
    @Nonnull
    public AsmOwner lookupFunction(@Nonnull String name) {
        assert name != null;

        if(AddressFactory.isAddress(name)) {
            Address symbol = AddressFactory.parse(name);
            AsmOwner notSymbol = this.findSymbol(symbol, new SymbolKind[]{SymbolKind.FUNCTION});
            return notSymbol == null?AsmOwner.forAddress(symbol):notSymbol;
        } else {
            AsmOwner symbol1 = this.findUniqueSymbol(SymbolFilter.create().withName(name));
            if(symbol1 != null) {
                assert symbol1.getKind() == SymbolKind.FUNCTION;

                return symbol1;
            } else {
                throw new NoSuchElementException("Can\'t find function \'" + name + "\'");
            }
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the table.
     */
    public List getSymbols() {
        return new ArrayList(this.symbols);
    }

    /**
     * A symbol already present is ignored. If another symbol already has its name, the new one is
     * stored under that name plus the counter: adding a second foo with the counter at 0 stores
     * foo0 and moves the counter to 1, and the counter is shared by all clashes.
     */
    public void addSymbol(AsmOwner symbol) {
        if(!this.symbols.contains(symbol)) {
            AsmOwner other = this.findUniqueSymbol(SymbolFilter.create().withName(symbol.getName()));
            if(other != null && !other.equals(symbol)) {
                symbol = new AsmOwner(symbol.getAddress(), symbol.getName() + this.renameCounter, symbol.getKind(), symbol.getScope());
                ++this.renameCounter;
            }

            this.symbols.add(symbol);
        }
    }

    /**
     * The symbol must be present, which only the assertion enforces.
     */
    public void removeSymbol(AsmOwner symbol) {
        boolean success = this.symbols.remove(symbol);

        assert success;
    }

    public AsmOwner find(Address loc, SymbolKind... kinds) {
        return findSymbol(loc, kinds);
    }

    public Set find(SymbolFilter filter) {
        return filterSymbols(filter);
    }
}
