/*
 * Three-valued state enum; its constants carry no fields or behavior.
 */
package obrilia;

public enum PreservationState {
    UNCHANGED,
    PERSERVED,
    DESTROYED
}
