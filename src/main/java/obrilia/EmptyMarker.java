package obrilia;

/**
 * Has no members.
 */
class EmptyMarker {
}
