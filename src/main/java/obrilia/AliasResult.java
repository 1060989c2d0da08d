package obrilia;

/**
 * Answer of AliasAnalysis.classify for two memory references.
 */
public enum AliasResult {
    IS_ALIASED,
    IS_NOT_ALIASED,
    MAY_ALIASED
}
