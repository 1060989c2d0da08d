/*
 * Inlines a 4-byte byte swap of its single argument: each byte is masked out and shifted to its
 * mirrored position, then the four parts are ORed together, with every node sized at 4 bytes.
 */
package obrilia;

import java.util.List;

class ByteSwapOp implements BuiltinInliner {
	final OpBuilder owner;

	ByteSwapOp(OpBuilder owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 apply(List args, Expression2 site) {
		assert args.size() == 1;
		Expression2 arg = (Expression2) args.get(0);

		// The masks pick bytes 0 to 3. For 0x11223344 they give 0x44, 0x3300, 0x220000 and
		// 0x11000000.
		Expression2 arg0 = new AndExpression(arg, InstructionEmitter.makeImmediate(0xff, 4));
		Expression2 arg1 = new AndExpression(arg, InstructionEmitter.makeImmediate(0xff00, 4));
		Expression2 arg2 = new AndExpression(arg, InstructionEmitter.makeImmediate(0xff0000, 4));
		Expression2 arg3 = new AndExpression(arg, InstructionEmitter.makeImmediate(0xff000000, 4));
		arg0.addSizeTrait2(4);
		arg1.addSizeTrait2(4);
		arg2.addSizeTrait2(4);
		arg3.addSizeTrait2(4);

		ShiftLeft op0 = new ShiftLeft(arg0, InstructionEmitter.makeImmediate(24, 4));
		ShiftLeft op1 = new ShiftLeft(arg1, InstructionEmitter.makeImmediate(8, 4));
		// The unsigned shifts move the two high bytes down without sign copies, so the OR below
		// gives 0x44332211.
		UnsignedShiftRight op2 = new UnsignedShiftRight(arg2, InstructionEmitter.makeImmediate(8, 4));
		UnsignedShiftRight op3 = new UnsignedShiftRight(arg3, InstructionEmitter.makeImmediate(24, 4));
		op0.addSizeTrait2(4);
		op1.addSizeTrait2(4);
		op2.addSizeTrait2(4);
		op3.addSizeTrait2(4);

		Or or = new Or(FileUtils.listOf(op0, op1, op2, op3));
		or.addSizeTrait2(4);
		return or;
	}
}
