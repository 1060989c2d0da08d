/*
 * Inlines a one-argument builtin as a choice on the argument's sign: -1 when it compares below
 * zero, otherwise 0.
 */
package obrilia;

import java.util.List;

class RepeatSignBitWordOp implements BuiltinInliner {
	final OpBuilder owner;

	RepeatSignBitWordOp(OpBuilder owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 apply(List args, Expression2 site) {
		assert args.size() == 1;
		Expression2 arg = (Expression2) args.get(0);
		// A signed test, so a word such as 0x8000 counts as negative and gives -1.
		CompareExpr cmp = new CompareExpr(CondCode.SIGNED_LESS, arg, InstructionEmitter.makeImmediate(0, 2));
		return new Ternary(cmp, InstructionEmitter.makeImmediate(-1, 2), InstructionEmitter.makeImmediate(0, 2));
	}
}
