/*
 * Names how a row relates to a track: outside it, in a gap, inside it, or at either end.
 */
package obrilia;

public enum RangeState {
    NONE, INACTIVE, ACTIVE, ACTIVE_START, ACTIVE_END
}
