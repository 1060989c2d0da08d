package obrilia;

import java.util.ArrayList;
import java.util.List;

class StringLiteralReplacer implements Simplifier {

	final StringLiteralPass owner;

	StringLiteralReplacer(StringLiteralPass owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 simplify(Expression2 expr) {
		if (expr instanceof FunctionCall) {
			FunctionCall call = (FunctionCall) expr;
			if (call.getChild(0) instanceof Symbol) {
				Symbol fun = (Symbol) call.getChild(0);
				SlotList args = owner.method.getSignatureFor(fun, false).getParams();
				List operands = new ArrayList();
				operands.add(call.getChild(0));
				boolean anyReplace = false;
				// Arguments are paired with parameters by index; operand 0 is the callee, so
				// argument i sits at operand i + 1. The call has the arguments of the signature it
				// was built with: a self-call has none for a parameter its function gained later.
				for (int i = 0; i < call.childCount() - 1; i++) {
					Slot slot = args.get(i);
					Expression2 argument = call.getChild(i + 1);
					if (!(owner.isSingleCharArg(slot.getType())) || !(argument instanceof IntConst)) {
						operands.add(argument);
						continue;
					}
					IntConst arg = (IntConst) argument;
					// A null result keeps the original constant.
					String stringLiteral = Disassembler.instance.formatAddress(arg.getLongValue());
					if (stringLiteral != null) {
						Variable2 reg = new Variable2(stringLiteral);
						anyReplace = true;
						argument.setParent(reg);
						operands.add(reg);
					} else {
						operands.add(argument);
					}
				}
				// A new call is built only when some argument changed; otherwise the original
				// expression is returned.
				if (anyReplace) {
					return new FunctionCall(operands);
				}
			}
		}
		return expr;
	}
}
