package obrilia;

/**
 * Kinds a CHeaderToken can carry; only these three values exist.
 */
enum TypeKind2 {
    STRUCT, TYPEDEF, OTHER
}
