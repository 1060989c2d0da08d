package obrilia;

/**
 * How decompiled code is printed: infix operators, primitive type names and verbose types.
 * Compound assignments (x += y, x++) are always printed as such; CompoundAssignmentsPass makes
 * them for that.
 */
public class PrinterOptions {

    public final boolean infix;
    public final boolean primitiveTypes;
    public final boolean verboseTypes;
    /**
     * Always true and not a constructor parameter, so callers cannot turn compound assignments
     * off.
     */
    public final boolean useCompoundAssign = true;

    public PrinterOptions(boolean infix, boolean primitiveTypes, boolean verboseTypes) {
        this.infix = infix;
        this.primitiveTypes = primitiveTypes;
        this.verboseTypes = verboseTypes;
    }
}
