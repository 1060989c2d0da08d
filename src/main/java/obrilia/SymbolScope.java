/*
 * Where a symbol came from; findSymbol breaks address ties in favour of USER.
 */
package obrilia;

public enum SymbolScope {
    BINARY, USER, DECOMPILER;
}
