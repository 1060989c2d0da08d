package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the parity of a byte: true XOR all eight bits, which is true when the count of set bits
 * is even.
 */
class ParityOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  ParityOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 1) {
      throw new AssertionError();
    }
    Expression2 a = (Expression2)args.get(0);
    // Only byte-sized operands are accepted, and only bits 0 to 7 are tested.
    if (!$assertionsDisabled && a.size != TypeKind.Int1) {
      throw new AssertionError();
    }
    List<Expression2> list = new ArrayList<Expression2>();
    // The leading true inverts the XOR of the bits, so an even count of set bits gives true and an
    // odd count gives false.
    list.add(InstructionEmitter.constant(true));
    // Example: 0x03 has two set bits, so the result is true.
    for (int i = 0; i < 8; ++i) {
      BitTestExpr bittest = new BitTestExpr(InstructionEmitter.constant(i, 1), a);
      bittest.setBoolSize();
      list.add(bittest);
    }
    XorExpr xor = new XorExpr(list);
    return xor;
  }
}
