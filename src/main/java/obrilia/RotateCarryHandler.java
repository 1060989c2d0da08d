/*
 * Rewrites rcl, rcr, rol and ror as a macro call on a temporary copy of the operand. The operand
 * is moved into a temporary of its size, the macro computes the rotated value and the new carry,
 * the result is moved back and the overflow flag is left undefined.
 */
package obrilia;

import java.util.List;

public class RotateCarryHandler extends BaseRule {
	final Ia32ArrayRules rules;

	protected RotateCarryHandler(Ia32ArrayRules rules) {
		super("^[bwl]\\.r[co][lr]$");
		this.rules = rules;
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		assert line.operands.length == 2;
		final String operand = line.operands[0];
		assert line.opcode.endsWith("l") || line.opcode.endsWith("r");
		boolean isLeft = line.opcode.endsWith("l");
		// Through-carry rotates also pass the current carry flag to the macro as input.
		boolean hasExtraBitRotate = line.opcode.contains("rc");
		PatternResult result = new PatternResult();
		final String howMany = line.operands[1];
		String rotate = isLeft ? "_rotateLeft" : "_rotateRight";
		if (hasExtraBitRotate) rotate += "WithExtraBit";
		String macro;
		String size;
		String arg;
		String tempReg;
		// The size comes from a b. or w. prefix first, then from the operand register, and
		// anything else is treated as long. For example b.rcl with count cl produces the macro
		// _rotateLeftWithExtraBitB on tl, with c=eflags_cf added.
		if (line.opcode.startsWith("b.") || rules.settings.isByteRegister(operand)) {
			// byte
			macro = rotate + "B";
			size = "b";
			tempReg = "tl";
			arg = "v";
		} else if (line.opcode.startsWith("w.") || rules.settings.isWordRegister(operand)) {
			// word
			macro = rotate + "W";
			size = "w";
			tempReg = "tp";
			arg = "v";
		} else {
			// long
			macro = rotate + "L";
			size = "l";
			tempReg = "etp";
			arg = "v";
		}
		result.addReplacements(size + ".mov " + tempReg + "," + operand,
		                       "macro newC=eflags_cf,newV=" + tempReg + "," + macro +
		                       (hasExtraBitRotate ? ",c=eflags_cf" : "") +
		                       "," + arg + "=" + tempReg + ",count=" + howMany,
		                       size + ".mov " + operand + "," + tempReg,
		                       "undef eflags_of");
		return result;
	}
}
