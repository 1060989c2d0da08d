package obrilia;

/**
 * What an asm line does to the control flow. UNSET marks a line that is not categorized yet.
 */
public enum InstructionKind {
    /**
     * UNSET and CAN_NOT_BE_DETERMINED are separate constants and are never interchangeable.
     */
    UNSET, Normal, UncondJump, IndexedJump, CondJump, Call, IndirectCall, Return, Nop, Reflect, Unknown, Data, NonCodeSection, Terminated, CAN_NOT_BE_DETERMINED
}
