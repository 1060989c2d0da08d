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
		BitTestExpr o = new BitTestExpr(InstructionEmitter.intConst(11L, 4), arg);
		BitTestExpr d = new BitTestExpr(InstructionEmitter.intConst(10L, 4), arg);
		BitTestExpr i = new BitTestExpr(InstructionEmitter.intConst(9L, 4), arg);
		BitTestExpr s = new BitTestExpr(InstructionEmitter.intConst(7L, 4), arg);
		BitTestExpr z = new BitTestExpr(InstructionEmitter.intConst(6L, 4), arg);
		BitTestExpr a = new BitTestExpr(InstructionEmitter.intConst(4L, 4), arg);
		BitTestExpr p = new BitTestExpr(InstructionEmitter.intConst(2L, 4), arg);
		BitTestExpr c = new BitTestExpr(InstructionEmitter.intConst(0L, 4), arg);

		OpBuilder.access$2000(owner, new Expression2[]{o,d,i,s,z,a,p,c});

		ConstructExpression exp = new ConstructExpression(
				OpBuilder.access$2100(owner, o, "o"),
				OpBuilder.access$2100(owner, d, "d"),
				OpBuilder.access$2100(owner, i, "i"),
				OpBuilder.access$2100(owner, s, "s"),
				OpBuilder.access$2100(owner, z, "z"),
				OpBuilder.access$2100(owner, a, "a"),
				OpBuilder.access$2100(owner, p, "p"),
				OpBuilder.access$2100(owner, c, "c")
		);
		exp.addEqualTrait(site);
		return exp;
	}
}
