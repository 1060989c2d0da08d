/*
 * Chooses what PassRunner writes after a pass; NONE writes nothing.
 */
package obrilia;

public
enum PassRequirement {
    ASM_BLOCKS,
    STATEMENTS,
    STATEMENTS_WITH_DEPS,
    STATEMENTS_WITH_LOADS,
    STATEMENTS_WITH_STORES,
    NONE,
    DOT,
    REGIONS,
}
