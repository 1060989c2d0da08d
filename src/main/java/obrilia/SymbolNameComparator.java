/*
 * Orders symbols by name with String.compareTo; compare casts both arguments, so non-AsmOwner
 * values throw ClassCastException.
 */
package obrilia;

import java.util.Comparator;

final class SymbolNameComparator implements Comparator {
    public int compareSymbols(AsmOwner a, AsmOwner b) {
        return a.getName().compareTo(b.getName());
    }

    @Override
    public int compare(Object a, Object b) {
        return this.compareSymbols((AsmOwner)a, (AsmOwner)b);
    }
}
