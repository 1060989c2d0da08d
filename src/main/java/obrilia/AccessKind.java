/*
 * Names three kinds of access: read, write, and taking an address.
 */
package obrilia;

public enum AccessKind {
    READ, WRITE, ADDRESS_TAKEN
}
