/*
 * Enumerates the kinds of CodeProblem that code problem detection reports.
 */
package obrilia;

public enum ProblemKind {
    UNKNOWN_OPCODE, UNKNOWN_TARGET, CODE_RUNS_INTO_DATA, UNUSED_BLOCK, UNUSED_NOP_BLOCK, SHARED_BLOCK, MISSING_BLOCK, SYMBOL_INSIDE_ASMLINE;
}
