/*
 * Kinds that a Statement is tagged with; Statement.isBranch asserts that its type is never PHI.
 */
package obrilia;

public enum EffectKind
{
    NORMAL,
    PHI,
    FLAG
}
