package obrilia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Maps registers to their definitions and uses, and to the set they are part of, for lookup.
 *
 */
public class ValueIndex {
    private final Map infos;
    private final Set groups;
    private final Map groupByRegister;

    public ValueIndex(Map infos, Set groups) {
        // Maps and sets are stored as given, not copied.
        this.infos = infos;
        this.groups = groups;
        // Built once here, so sets added to groups later are never found by findGroup.
        this.groupByRegister = buildIndex(groups);
    }

    /**
     * Null when the register has no definition.
     */
    @Nullable
    public DefUseInfo getDefinition(Register register) {
        return (DefUseInfo) infos.get(register);
    }

    /**
     * All definitions in their natural order.
     */
    public SortedSet sortedDefinitions() {
        // A new TreeSet on each call. Definitions must be Comparable, and two that compare equal
        // collapse into one.
        return new TreeSet(infos.values());
    }

    /**
     * A register present in several sets maps to whichever set the iteration reaches last.
     */
    private Map buildIndex(Set groups) {
        final Map groupByRegister = new HashMap();
        for (Iterator groupIt = groups.iterator(); groupIt.hasNext(); ) {
            VariableSet set = (VariableSet) groupIt.next();
            for (Iterator registerIt = set.allRegisters.iterator(); registerIt.hasNext(); ) {
                Expression2 register = (Expression2) registerIt.next();
                // Keys are the register expressions, matched by their equals and hashCode.
                groupByRegister.put(register, set);
            }
        }
        return groupByRegister;
    }

    public Set<VariableSet> getGroups() {
        return groups;
    }

    /**
     * Null when the register belongs to no set.
     */
    @Nullable
    public VariableSet findGroup(Expression2 register) {
        // The lookup uses the equals and hashCode of the register expression.
        return (VariableSet) groupByRegister.get(register);
    }

}
