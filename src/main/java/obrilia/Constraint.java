package obrilia;

import java.util.Comparator;

/**
 * Constraint - base class of call and access constraints.
 */
public class Constraint {
  /**
   * One shared comparator instance that orders all constraints.
   */
  public static final Comparator ORDER = new ConstraintComparator();

  private final boolean global;

  /**
   * The global flag is fixed for the constraint's lifetime.
   */
  public Constraint(boolean global) {
    this.global = global;
  }

  public boolean isGlobal() {
    return this.global;
  }
}
