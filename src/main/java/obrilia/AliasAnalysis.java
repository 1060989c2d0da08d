package obrilia;

import java.util.Set;

/**
 * AliasAnalysis - checks if two expressions might alias with each other; this is very simple and conservative.
 *
 * Supports the following forms of non-aliased addresses so far:
 * <li> registers whose addresses differ by at least minDistance
 * <li> x + intconst(m) compared with x
 * <li> x + intconst(m) compared with x + intconst(n)
 */
public final class AliasAnalysis {

  private static final Logger log = Logger.getLogger(AliasAnalysis.class);

  // -- Debug -------------------------------------------------------------------------------------
  private static final int debugLevel = SystemProperties.getLevel(SystemProperties.KEY_ALIAS_LEVEL);

  // minimum distance between two addresses so they can be treated as not-aliased
  private static final int minDistance = 4;

  // no construction
  private AliasAnalysis() {
  }

  // -- Query functions ---------------------------------------------------------------------------
  public static AliasResult classify(Expression2 left, Expression2 right) {
    // check if left expression is aliased with right

    // trivial case: if both are the same, they are aliased
    if(left.equals(right)) {
      // Relies on structural equality of expressions, not identity.
      return AliasResult.IS_ALIASED;
    }

    // handle reference plus constant
    AddNode addLeft = null;
    Expression2 otherRight = null;

    // Only one side needs to be an addition; the other side is compared as a plain term or as a
    // second addition.
    if(left instanceof AddNode) {
      addLeft = (AddNode) left;
      otherRight = right;
    } else if(right instanceof AddNode) {
      addLeft = (AddNode) right;
      otherRight = left;
    }

    if(addLeft != null && otherRight != null) {
      // find and compare signed immediate values
      // and compare remaining term
      IntConst leftConst = null;
      Expression2 leftOther = null;
      if(addLeft.getChild(0) instanceof IntConst) {
        leftConst = (IntConst) addLeft.getChild(0);
        leftOther = addLeft.getChild(1);
      } else if(addLeft.getChild(1) instanceof IntConst) {
        leftConst = (IntConst) addLeft.getChild(1);
        leftOther = addLeft.getChild(0);
      }

      Expression2 rightOther = null;
      IntConst rightConst = null;
      if(otherRight instanceof AddNode) {
        AddNode addRight = (AddNode) otherRight;

        if(addRight.getChild(0) instanceof IntConst) {
          rightConst = (IntConst) addRight.getChild(0);
          rightOther = addRight.getChild(1);
        } else if(addRight.getChild(1) instanceof IntConst) {
          rightConst = (IntConst) addRight.getChild(1);
          rightOther = addRight.getChild(0);
        }
      }

      if(addLeft.childCount() == 2 && leftConst != null && leftOther != null) {
        // if right is also immediate, compare those additionally
        if(Math.abs(leftConst.getRawLongValue()) >= minDistance && leftOther.equals(otherRight)) {
          return AliasResult.IS_NOT_ALIASED;
        } else if(rightConst != null && rightOther != null && leftOther.equals(rightOther)) {
          // Covers x+m against x+n with the same base: the offsets must differ by at least 4, e.g.
          // 8 and 12.
          if(Math.abs(leftConst.getRawLongValue() - rightConst.getRawLongValue()) >= minDistance) {
            return AliasResult.IS_NOT_ALIASED;
          }
        }
      }
    }

    // handle registers: if their addresses are far enough apart, they are not aliased
    if(left instanceof RegisterRef && right instanceof RegisterRef) {
      RegisterRef leftRegister = (RegisterRef) left;
      RegisterRef rightRegister = (RegisterRef) right;

      Address leftAddress = (Address) leftRegister.getRegister();
      Address rightAddress = (Address) rightRegister.getRegister();
      assert leftAddress.isDefault();
      assert rightAddress.isDefault();

      // Register addresses 4 or more apart are treated as distinct, e.g. 0 and 4.
      if(Math.abs(leftAddress.address - rightAddress.address) >= minDistance) {
        return AliasResult.IS_NOT_ALIASED;
      }
    }

    // fallback behaviour: conservatively assume that two expressions are aliased
    return AliasResult.MAY_ALIASED;
  }

  public static boolean mightAlias(Expression2 left, Expression2 right) {
    // check if left may be aliased with right
    AliasResult result = classify(left, right);

    if(debugLevel > 0) {
    }

    // uncertain addresses might be aliased at any time
    return result == AliasResult.IS_ALIASED ||
            result == AliasResult.MAY_ALIASED;
  }

  public static boolean anyAlias(Set leftSet, Set rightSet) {
    // check if any of the left references may alias any of the right references
    if(leftSet.isEmpty() || rightSet.isEmpty()) {
      return false;
    }

    for(Object aLeftSet : leftSet) {
      Expression2 left = (Expression2) aLeftSet;
      assert left != null : leftSet;
    }
    for(Object aRightSet : rightSet) {
      Expression2 right = (Expression2) aRightSet;
      assert right != null : rightSet;
    }

    for(Object aLeftSet : leftSet) {
      Expression2 left = (Expression2) aLeftSet;
      for(Object aRightSet : rightSet) {
        Expression2 right = (Expression2) aRightSet;
        // Returns at the first pair classified as IS_ALIASED or MAY_ALIASED.
        if(mightAlias(left, right)) {
          return true;
        }
      }
    }
    return false;
  }
}
