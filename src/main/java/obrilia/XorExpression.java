package obrilia;

import java.util.Collection;
import java.util.List;

public final class XorExpression extends CompositeExpr implements ExpressionRewriter {
   public XorExpression(Collection children) {
      super(children);
      this.register();
   }

   public XorExpression(Expression2 first, Expression2 second, Expression2... rest) {
      super(argsOf(first, second, rest));
      this.register();
   }

   @Override
   public String getKindName() {
      return "XOR";
   }

   @Override
   protected Expression2 simplifyImpl(List children) {
      // A one-operand xor is just that operand.
      if (this.childCount() == 1) {
         return this.getChild(0);
      } else {
         // x ^ x folds to zero. Only applied when there are exactly two children, so with three or more
         // operands the expression is left as is.
         return this.childCount() == 2 && this.getChild(0).equals(this.getChild(1)) ? InstructionEmitter.intConstFor(0L, this) : this;
      }
   }

   @Override
   public boolean matchesLeft(Expression expression) {
      IntConst constant = (IntConst)expression;
      // Only zero qualifies on the left; nothing qualifies on the right.
      return constant.isZero();
   }

   @Override
   public boolean matchesRight(Expression expression) {
      return false;
   }

   @Override
   public Expression apply(Expression left, Expression right) {
      BitVector leftValue = ((IntConst)left).getNumber();
      BitVector rightValue = ((IntConst)right).getNumber();
      // Folds two constants bit by bit.
      return new IntConst(leftValue.xor(rightValue));
   }

   @Override
   public ChildrenKind getChildrenKind() {
      return ChildrenKind.CHILDREN_NO_BOOLS;
   }

   @Override
   public ArityKind arity() {
      return ArityKind.AT_LEAST_TWO_ONE_IS_PROMOTED;
   }
}
