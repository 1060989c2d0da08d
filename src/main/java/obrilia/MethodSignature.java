package obrilia;

import java.util.Map;

/**
 * The signature of a function: its name, result and parameter slots, whether it takes varargs,
 * how many bytes the callee pops from the stack, what it does to registers, and whether it is
 * fixed (given by the user or a library and not to be changed by guessing).
 */
public final class MethodSignature extends CompositeType {
    private final SymbolSource owner;
    private final SlotList results;
    private final SlotList params;
    private final boolean varArgs;
    private final int calleePopsStack;
    /** Register (VarRef) to PreservationState. */
    private final Map registerMap;
    private final boolean fixed;

    public MethodSignature(SymbolSource owner, String name, SlotList results, SlotList params,
            boolean varArgs, int calleePopsStack, Map registerMap, boolean fixed) {
        this.owner = owner;
        this.results = results;
        this.params = params;
        this.varArgs = varArgs;
        this.calleePopsStack = calleePopsStack;
        this.registerMap = registerMap;
        this.fixed = fixed;
        setName(name);
    }

    /** Where the signature came from. */
    public SymbolSource getOwner() {
        return owner;
    }

    public SlotList getResults() {
        return results;
    }

    public SlotList getReturns() { return results; }

    public SlotList getSlots() { return params; }

    public SlotList getParams() {
        return params;
    }

    public boolean isVarArgs() {
        return varArgs;
    }

    public int getCalleePopsStack() {
        return calleePopsStack;
    }

    public Map getRegisterMap() {
        return registerMap;
    }

    public boolean isFixed() {
        return fixed;
    }

    /** A fixed signature is final: no stored override replaces it. */
    public boolean isResolved() {
        // Returns the same flag as isFixed.
        return fixed;
    }

    /** The number of parameters passed on the stack, i.e. not in a register. */
    public int getStackCount() {
        // Register parameters are left out, so this can be smaller than params.size().
        return params.countNonRegister();
    }

    public int countStackSlots() { return getStackCount(); }

    /**
     * Whether a call to this function is a jump that does not come back. No signature text
     * carries that mark, so no signature is one.
     */
    public boolean isJump() {
        return false;
    }

    /** Sets the pointer width of the pointer types in the parameters and results. */
    public void setAddressSize(int size) {
        for (int i = 0; i < results.size(); i++) {
            setPointerSize(results.get(i).getType(), size);
        }
        for (int i = 0; i < params.size(); i++) {
            setPointerSize(params.get(i).getType(), size);
        }
    }

    private static void setPointerSize(Type type, int size) {
        if (type instanceof PointerType) {
            // Mutates the type object itself, so every holder of the same instance sees the new
            // size.
            type.byteSize = size;
            // Recurses into the pointee, so every level of a pointer-to-pointer gets the size.
            setPointerSize(((PointerType) type).getInner(), size);
        } else if (type instanceof ArrayType) {
            // The array's own size is not touched. Only pointers inside its element type are
            // changed.
            setPointerSize(((ArrayType) type).getElement(), size);
        }
    }

    /** No parameters and no results. */
    public boolean isEmpty() {
        return params.size() == 0 && results.size() == 0;
    }

    /** The signature with its attributes, as C-like text. */
    public String getDetails() {
        return new MethodDescriber(null).describe(this);
    }

    protected boolean containsInner(Type other, Map context) {
        // Short-circuits: results are searched first, and params only if no result matches.
        return slotsContain(results, other, context) || slotsContain(params, other, context);
    }

    private static boolean slotsContain(SlotList slots, Type other, Map context) {
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).getType().contains(other, context)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Type remap(TypeMapper mapper) {
        // Builds new slot lists, but the new signature shares this one's registerMap and owner
        // instances.
        return new MethodSignature(owner, getName(), remapSlots(results, mapper),
                remapSlots(params, mapper), varArgs, calleePopsStack, registerMap, fixed);
    }

    private static SlotList remapSlots(SlotList slots, TypeMapper mapper) {
        SlotList result = new SlotList();
        for (int i = 0; i < slots.size(); i++) {
            result.add(slots.get(i).remap(mapper));
        }
        return result;
    }

    /** A function has no data size. */
    @Override
    public int computeSize(Map context) {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MethodSignature)) return false;
        if (!super.equals(other)) return false;

        MethodSignature signature = (MethodSignature) other;
        // owner is compared by identity (==). The slot lists and the register map are compared
        // with equals.
        return varArgs == signature.varArgs && calleePopsStack == signature.calleePopsStack
                && fixed == signature.fixed && owner == signature.owner
                && results.equals(signature.results) && params.equals(signature.params)
                && registerMap.equals(signature.registerMap);
    }

    public int hashCode() {
        // Omits varArgs, fixed, owner and registerMap. That keeps equal signatures hashing alike,
        // because these fields are a subset of what equals compares.
        int result = super.hashCode();
        result = 31 * result + results.hashCode();
        result = 31 * result + params.hashCode();
        result = 31 * result + calleePopsStack;
        return result;
    }

    public String toString() {
        return "sig(" + getName() + ", results=" + results + ", params=" + params
                + (varArgs ? ", ..." : "") + ", calleePopsStack=" + calleePopsStack
                + ", registers=" + registerMap + (fixed ? ", fixed" : "") + ", from " + owner + ')';
    }
}
