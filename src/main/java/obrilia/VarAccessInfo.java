/*
 * Records what StackFrameAnalyzer learned about one stack variable range: its user name if any,
 * whether it is a default, whether its address is taken, whether accesses overlap, and which
 * sub-ranges were accessed. canConvertToReg combines these flags into the decision
 * FixedOffsetLoadConverter uses, and createLocal builds the register that replaces the load.
 */
package obrilia;

import java.util.SortedSet;
import java.util.TreeSet;

class VarAccessInfo {
    final DataRange varInfo;
    final LocalVariableEntry userName;
    final boolean isDefault;
    final boolean addressTaken;
    boolean overlapping;
    /**
     * Kept in DataRange order; a TreeSet requires its elements to be mutually comparable.
     */
    SortedSet accesses = new TreeSet();

    private VarAccessInfo(DataRange varInfo, LocalVariableEntry userName, boolean addressTaken) {
        this.varInfo = varInfo;
        this.userName = userName;
        this.addressTaken = addressTaken;
        // isDefault is read from the user entry, so userName must not be null here.
        this.isDefault = userName.isDefault();
    }

    private VarAccessInfo(DataRange varInfo, boolean isDefault, boolean addressTaken) {
        this.varInfo = varInfo;
        this.isDefault = isDefault;
        this.addressTaken = addressTaken;
        this.userName = null;
    }

    /**
     * Merges two overlapping records. Both must be unnamed and non-default, and their accesses are
     * unioned. addressTaken is true if either had it, and overlapping is set, which by itself
     * rules out conversion.
     */
    private VarAccessInfo(DataRange varInfo, VarAccessInfo a, VarAccessInfo b) {
        this.varInfo = varInfo;
        this.addressTaken = a.addressTaken || b.addressTaken;

        assert !a.isDefault;
        assert !b.isDefault;
        this.isDefault = false;

        assert a.userName == null;
        assert b.userName == null;
        this.userName = null;

        this.accesses.addAll(a.accesses);
        this.accesses.addAll(b.accesses);

        this.overlapping = true;
    }

    private VarAccessInfo(DataRange varInfo, DataRange range, boolean addressTaken) {
        this.varInfo = varInfo;
        this.addressTaken = addressTaken;
        this.userName = null;
        this.isDefault = false;
        this.accesses.add(range);
    }

    // Factories for StackFrameAnalyzer.
    static VarAccessInfo named(DataRange varInfo, LocalVariableEntry userName, boolean addressTaken) {
        return new VarAccessInfo(varInfo, userName, addressTaken);
    }

    static VarAccessInfo merged(DataRange varInfo, VarAccessInfo a, VarAccessInfo b) {
        return new VarAccessInfo(varInfo, a, b);
    }

    /**
     * A taken record has no accesses and can never convert to a register.
     */
    static VarAccessInfo taken(DataRange varInfo) {
        return new VarAccessInfo(varInfo, false, true);
    }

    static VarAccessInfo accessed(DataRange varInfo, DataRange range, boolean addressTaken) {
        return new VarAccessInfo(varInfo, range, addressTaken);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (overlapping)
            sb.append(", overlappingAccess");
        if (isDefault)
            sb.append(", default");
        if (addressTaken)
            sb.append(", addressTaken");
        if (userName != null)
            sb.append(", userInput=").append(userName);
        sb.append(", accesses=").append(accesses);
        sb.append(", convertToReg=").append(canConvertToReg());
        return sb.toString();
    }

    /**
     * Example: a merged record returns false through overlapping even if neither part had its
     * address taken, while an accessed record with addressTaken false returns true.
     */
    public boolean canConvertToReg() {
        // Default variables are not converted
        if (isDefault) return false;

        // Overlapping accesses are not converted
        if (overlapping) return false;

        // Variables whose address is taken
        //   are not candidates for conversion to a register.
        if (addressTaken) return false;

        return true;
    }

    public Register createLocal() {
        final String name;
        if (userName != null)
            name = userName.getName();
        else
            name = varInfo.getId() + "_local";
        Register r = new Register(name);
        // The range size is cast to int, so it must fit in int range.
        r.setSize((int) varInfo.getSize());
        return r;
    }

    public String getLocalName() {
        final String name;
        if (userName != null)
            name = userName.getName();
        else
            name = "var_" + varInfo.getId() + "_local";
        return name;
    }
}
