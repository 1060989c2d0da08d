/*
 * Kinds a symbol can have, used by SymbolFilter and SymbolTable lookups.
 */
package obrilia;

public enum SymbolKind {
    FUNCTION, GLOBAL, UNKNOWN;
}
