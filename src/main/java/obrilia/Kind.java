package obrilia;

/**
 * The kind of a code location: CODE for an address in no overlapping context, DEFAULT otherwise
 * and for a location that is not resolved yet.
 */
public enum Kind {
    /**
     * DEFAULT comes first, so its ordinal is 0 and it sorts before CODE.
     */
    DEFAULT, CODE
}
