package obrilia;

/**
 * Where a VarRef lives: in a register, at a stack offset, or not known yet.
 */
public enum OperandKind3 {
    REGISTER,
    STACK,
    /**
     * name() and valueOf use these exact spellings.
     */
    UNKNOW
}
