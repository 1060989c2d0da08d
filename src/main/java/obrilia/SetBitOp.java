/*
 * Inlines a two-operand set-bit operation. builder.test derives a flag from the value and the bit
 * operand, and a BitSetExpr over that flag, the value and constant true is returned with the
 * output's traits added.
 */
package obrilia;

import java.util.List;

class SetBitOp implements BuiltinInliner {
  /**
   * The assertion switch follows OpBuilder's desired status, so the argument-count check runs only
   * when assertions are enabled for that class.
   */
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  SetBitOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 2) {
      throw new AssertionError();
    }
    Expression2 arg0 = (Expression2)args.get(0);
    Expression2 arg1 = (Expression2)args.get(1);
    Expression2 flag = builder.test(arg0, arg1);
    BitSetExpr bitset = new BitSetExpr((Expression2)flag, arg0, InstructionEmitter.constant(true));
    bitset.addEqualTrait(output);
    return bitset;
  }
}
