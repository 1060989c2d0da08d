package obrilia;

/**
 * Kinds a TypedName3 can carry; only these three values exist.
 */
enum TypeKind2 {
    STRUCT, TYPEDEF, OTHER
}
