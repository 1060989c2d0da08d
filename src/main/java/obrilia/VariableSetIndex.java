package obrilia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Maps registers to the set they are part of, for lookup.
 *
 */
public class VariableSetIndex {
    private final Set groups;
    private final Map groupByRegister;

    public VariableSetIndex(Set groups) {
        this.groups = groups;
        this.groupByRegister = buildIndex(groups);
    }

    /**
     * A register present in several sets maps to whichever set the iteration reaches last.
     */
    private Map buildIndex(Set groups) {
        final Map groupByRegister = new HashMap();
        for (Iterator groupIt = groups.iterator(); groupIt.hasNext(); ) {
            VariableSet set = (VariableSet) groupIt.next();
            for (Iterator registerIt = set.allRegisters.iterator(); registerIt.hasNext(); ) {
                Element register = (Element) registerIt.next();
                groupByRegister.put(register, set);
            }
        }
        return groupByRegister;
    }

    public Set getGroups() {
        return groups;
    }

    /**
     * Null when the register belongs to no set.
     */
    @Nullable
    public VariableSet getGroup(Element register) {
        return (VariableSet) groupByRegister.get(register);
    }

}
