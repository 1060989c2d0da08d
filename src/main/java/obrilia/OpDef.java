/*
 * Reads a call's arguments by index. select returns the source argument, or the whole call. apply
 * returns the destination argument or, when extraIndex is set, the signed product of two
 * arguments, in either case simplified. Instances come only from the static factories.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

final class OpDef {
  static final List registry = new ArrayList();
  final String label;
  final boolean signed;
  final int srcIndex;
  final int dstIndex;
  /**
   * -1 means there is no second destination argument; only the four-argument create sets it.
   */
  int extraIndex = -1;
  
  private OpDef(String label, boolean signed, int srcIndex, int dstIndex, int extraIndex) {
    this.label = label;
    this.signed = signed;
    this.srcIndex = srcIndex;
    this.dstIndex = dstIndex;
    this.extraIndex = extraIndex;
  }

  public static OpDef create(String label, int srcIndex, int dstIndex, int extraIndex) {
    return new OpDef(label, false, srcIndex, dstIndex, extraIndex);
  }

  public static OpDef create(String label, int srcIndex, int dstIndex) {
    return new OpDef(label, false, srcIndex, dstIndex, -1);
  }

  public static OpDef createSigned(String string, int srcIndex, int dstIndex) {
    return new OpDef(string, true, srcIndex, dstIndex, -1);
  }
  
  /**
   * Indices are zero-based and read as child 1+index, so create(label, 0, 1, 2) multiplies
   * children 2 and 3.
   */
  public Expression2 apply(Expression2 call) {
    FunctionCall functionCall = (FunctionCall)call;
    if (extraIndex != -1) {
      // two destination arguments are combined into one product
      AssociativeOp mul = new SignedMultiply(functionCall.getChild(1+dstIndex), 
          functionCall.getChild(1+extraIndex));
      
      mul.addEqualTrait(functionCall.getChild(1+dstIndex));
      mul.addEqualTrait(functionCall.getChild(1+extraIndex));
      
      return mul.simplified();
    }
    return functionCall.getChild(1+dstIndex).simplified();
  }
  
  public Expression2 select(Expression2 call) {
    FunctionCall functionCall = (FunctionCall)call;
    // -1 selects the whole call instead of one argument.
    if (srcIndex == -1) {
      return functionCall;
    }
    return functionCall.getChild(1+srcIndex);
  }
  
}
