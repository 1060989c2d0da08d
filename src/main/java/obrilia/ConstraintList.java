/*
 * Appends each given constraint, duplicates included, to a private list in arrival order.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * ConstraintList - collects constraints.
 */
public class ConstraintList {
  private final List constraints = new ArrayList();

  public void add(Constraint constraint) {
    this.constraints.add(constraint);

  }
}
