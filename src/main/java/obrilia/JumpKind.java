/*
 * Five kinds of jump transformation an InputTransform can request at an address.
 */
package obrilia;

public enum JumpKind {
    NONE, JMP_TO_REFLECT, JMP_TO_JSR, JMP_AND_FALLTHROUGH_TO_JSR, INSERT_JSR
}
