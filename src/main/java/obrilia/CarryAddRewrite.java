/*
 * Inlines a three-operand builtin as one composite expression built from the operand expression
 * trees. A correction condition holds when the low four bits of a exceed 9 unsigned, or when c is
 * false. That condition picks a plus 6 over a, and its bit value is added to b. The results are
 * wrapped in intrinsic calls from the owning OpBuilder named newA, newC, newAl and newAh. The
 * composite is then tied to the original expression by addEqualTrait.
 */
package obrilia;

import java.util.List;

class CarryAddRewrite implements BuiltinInliner {
    final OpBuilder owner;

    CarryAddRewrite(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List operands, Expression2 expr) {
        assert operands.size() == 3;
        Expression2 a = (Expression2) operands.get(0);
        Expression2 b = (Expression2) operands.get(1);
        Expression2 c = (Expression2) operands.get(2);

        Expression2 aLow = new AndExpression(a, InstructionEmitter.intConst(0xF, 1));
        aLow.addSizeTrait2(1);
        Expression2 nine = InstructionEmitter.intConst(9, 1);
        nine.addSizeTrait2(1);
        Expression2 compareResult = new CompareExpr(CondCode.UNSIGNED_MORE, aLow, nine);
        compareResult.setBoolSize();
        Expression2 notC = new NotExpr(c);
        notC.setBoolSize();
        Expression2 shouldCorrect = new OrExpr(compareResult, notC);
        shouldCorrect.setBoolSize();

        Expression2 aPlus6 = new AddNode(a, InstructionEmitter.intConst(6, 1));
        aPlus6.addSizeTrait2(1);
        Expression2 corA = new Ternary(shouldCorrect, aPlus6, a);
        corA.addSizeTrait2(1);
        Expression2 newAL = new AndExpression(corA, InstructionEmitter.intConst(0xF, 1));
        newAL.addSizeTrait2(1);

        // Example: for a = 0x3C the low bits 0xC exceed 9, so corA is 0x42, newAL is 0x2 and newAH
        // is b plus 1. For a = 0x34 with c true, newAL is 0x4 and b is unchanged.
        BitToIntExpr addCarry = new BitToIntExpr(shouldCorrect);
        addCarry.addSizeTrait2(1);
        Expression2 newAH = new AddNode(b, addCarry);
        newAH.addSizeTrait2(1);

        ConstructExpression composite = new ConstructExpression(
            owner.buildIntrinsicCall(shouldCorrect, "newA"),
            owner.buildIntrinsicCall(shouldCorrect, "newC"),
            owner.buildIntrinsicCall(newAL, "newAl"),
            owner.buildIntrinsicCall(newAH, "newAh")
        );
        composite.addEqualTrait(expr);
        return composite;
    }
}
