package obrilia;

/**
 * Kinds a CHeaderToken can carry; only these three values exist.
 */
enum TokenKind {
    STRUCT, TYPEDEF, OTHER
}
