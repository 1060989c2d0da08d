package obrilia;

/**
 * Where a parameter, result or clobbered value of a function is passed: a register by name, a
 * stack offset, or an unknown place.
 */
public final class VarRef implements Comparable {
    private final OperandKind3 kind;
    private final String register;
    private final int stackOffset;

    public VarRef() {
        // Unknown place: no register name, offset 0.
        this(OperandKind3.UNKNOW, null, 0);
    }

    public VarRef(String register) {
        this(OperandKind3.REGISTER, register, 0);
    }

    public VarRef(int stackOffset) {
        this(OperandKind3.STACK, null, stackOffset);
    }

    private VarRef(OperandKind3 kind, String register, int stackOffset) {
        this.kind = kind;
        this.register = register;
        this.stackOffset = stackOffset;
    }

    public OperandKind3 getKind() {
        return kind;
    }

    /**
     * The register name; only for REGISTER references.
     */
    public String getName() {
        // Checked only when assertions are enabled; otherwise a non-register reference returns
        // null.
        assert kind == OperandKind3.REGISTER;
        return register;
    }

    public int getStackOffset() {
        // Without assertions enabled, a non-stack reference returns 0.
        assert kind == OperandKind3.STACK;
        return stackOffset;
    }

    /**
     * The text form RecordBuilder.parseRef reads back: the register name, "[offset]" or "".
     */
    public String getTransferPlace() {
        switch (kind) {
        case REGISTER:
            return register;
        case STACK:
            // Offset 4 gives "[4]" and offset -4 gives "[-4]".
            return "[" + stackOffset + "]";
        default:
            return "";
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VarRef)) return false;
        VarRef that = (VarRef) other;
        return kind == that.kind && stackOffset == that.stackOffset
                && (register == null ? that.register == null : register.equals(that.register));
    }

    @Override
    public int hashCode() {
        // Uses kind, register and offset, the same fields equals compares.
        return 31 * (31 * kind.hashCode() + (register == null ? 0 : register.hashCode())) + stackOffset;
    }

    /**
     * Orders by kind, then register name, then stack offset.
     */
    @Override
    public int compareTo(Object other) {
        VarRef that = (VarRef) other;
        // Kinds order by their declaration order in OperandKind3.
        if (kind != that.kind) return kind.compareTo(that.kind);
        // Kinds are equal here, so both refs are register refs.
        if (kind == OperandKind3.REGISTER) return register.compareTo(that.register);
        // Unknown refs always have offset 0, so any two of them compare equal.
        return Integer.compare(stackOffset, that.stackOffset);
    }

    @Override
    public String toString() {
        return getTransferPlace();
    }
}
