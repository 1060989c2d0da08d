/*
 * Inlines a one-argument builtin that unpacks eight single bits of a value (11, 10, 9, 7, 6, 4, 2
 * and 0) into a tuple of named intrinsic results. It adds three higher bits to the five that the
 * byte split reads.
 */
package obrilia;

import java.util.List;

class SeparateFlagsLongOp implements BuiltinInliner {
	final OpBuilder owner;

	SeparateFlagsLongOp(OpBuilder owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 apply(List args, Expression2 site) {
		assert args.size() == 1;
		Expression2 arg = (Expression2) args.get(0);
		// Positions here are 4-byte immediates, whereas the byte split uses one-byte constants.
		BitTestExpr o = new BitTestExpr(InstructionEmitter.makeImmediate(11L, 4), arg);
		BitTestExpr d = new BitTestExpr(InstructionEmitter.makeImmediate(10L, 4), arg);
		BitTestExpr i = new BitTestExpr(InstructionEmitter.makeImmediate(9L, 4), arg);
		BitTestExpr s = new BitTestExpr(InstructionEmitter.makeImmediate(7L, 4), arg);
		BitTestExpr z = new BitTestExpr(InstructionEmitter.makeImmediate(6L, 4), arg);
		BitTestExpr a = new BitTestExpr(InstructionEmitter.makeImmediate(4L, 4), arg);
		BitTestExpr p = new BitTestExpr(InstructionEmitter.makeImmediate(2L, 4), arg);
		BitTestExpr c = new BitTestExpr(InstructionEmitter.makeImmediate(0L, 4), arg);

		owner.markAsUsed(new Expression2[]{o,d,i,s,z,a,p,c});

		// The tuple follows the tests from the highest bit down, o first and c last.
		ConstructExpression exp = new ConstructExpression(
				owner.buildIntrinsicCall(o, "o"),
				owner.buildIntrinsicCall(d, "d"),
				owner.buildIntrinsicCall(i, "i"),
				owner.buildIntrinsicCall(s, "s"),
				owner.buildIntrinsicCall(z, "z"),
				owner.buildIntrinsicCall(a, "a"),
				owner.buildIntrinsicCall(p, "p"),
				owner.buildIntrinsicCall(c, "c")
		);
		exp.addEqualTrait(site);
		return exp;
	}
}
