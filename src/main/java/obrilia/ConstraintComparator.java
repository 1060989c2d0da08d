/*
 * Orders constraints by their runtime class name, then call constraints by callee address and
 * access constraints by accessed variable, returning 0 when those also match. compare casts both
 * arguments to Constraint, so other objects raise ClassCastException.
 */
package obrilia;

import java.util.Comparator;

/**
 * ConstraintComparator - orders constraints by class name, then by callee or accessed variable.
 */
final class ConstraintComparator implements Comparator {
  public int compareConstraints(Constraint left, Constraint right) {
    // sort constraints by class name first
    int classLeft = left.getClass().getName().compareTo(right.getClass().getName());
    if(classLeft != 0) {
      return classLeft;
    }

    // compare same class
    if(left instanceof CallConstraint) {
      CallConstraint leftCall = (CallConstraint) left;
      CallConstraint rightCall = (CallConstraint) right;

      int cmp = leftCall.getCall().getCallee().compareTo(rightCall.getCall().getCallee());
      if(cmp != 0) {
        return cmp;
      }
    } else if(left instanceof AccessConstraint) {
      AccessConstraint leftAccess = (AccessConstraint) left;
      AccessConstraint rightAccess = (AccessConstraint) right;

      int cmp = leftAccess.getAccess().getVariable().compareTo(rightAccess.getAccess().getVariable());
      if (cmp != 0) {
        return cmp;
      }
    } else {
      // Any other constraint class, including a plain Constraint, cannot be ordered and throws.
      throw new RuntimeException();
    }
    return 0;
  }

  @Override
  public int compare(Object left, Object right) {
    return compareConstraints((Constraint) left, (Constraint) right);
  }

}
