package obrilia;

/**
 * How a variable occurs in a cube: as itself, negated, or not at all. The order matters: Cube
 * sorts Normal before Negated before NotPresent.
 */
public enum Literal {
  /**
   * Reordering these constants changes the order in which Cube sorts literals.
   */
  Normal,
  Negated,
  NotPresent
}
