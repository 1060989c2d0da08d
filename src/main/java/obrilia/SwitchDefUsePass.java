/*
 * Reorders adjacent assignments in each block so that a register copy follows the recurrence
 * update whose operand it copied.
 */
package obrilia;

import java.util.List;

public class SwitchDefUsePass extends DecompilerPass {

	public SwitchDefUsePass() {
		super("switch_def_use", "switch def and usage", PassRequirement.STATEMENTS);
	}

	@Override
	public void runPass(ProgressFactory passCount, MethodDecompiler d) {
		for (BasicBlock3 block : (List<BasicBlock3>) d.getBlockList()) {
			for (int i = 0; i < block.statements.size() - 1; i++) { // go through the statements pairwise
				Statement first = (Statement) block.statements.get(i);
				Statement second = (Statement) block.statements.get(i + 1);
				if (first instanceof Assignment && second instanceof Assignment) {
					Assignment firstS = (Assignment) first;
					Assignment secondS = (Assignment) second;
					// Matches a copy x = r followed by t = r + s, where the add is a recurrence
					// pair whose non-recurrence term is r and s is its recurrence term.
					if (firstS.getTarget() != null && firstS.getValue() instanceof Register &&
							secondS.getTarget() != null && secondS.getValue() instanceof AddNode) {
						Register firstDestination = (Register) firstS.getValue();
						Register secondDestination = secondS.getTarget();
						AddNode secondExpression = (AddNode) secondS.getValue();
						if (secondExpression.isRecurrencePair() && secondExpression.getNonRecurrenceTerm()
								.equals(firstDestination)) {
							NegExpr negatedStepSize = new NegExpr(secondExpression.getRecurrence());
							negatedStepSize.setParent(secondExpression);
							// The copy is rewritten to x = t + (-s) and moved behind the update,
							// which keeps the value that x receives.
							firstS.setValue(new AddNode(secondDestination, negatedStepSize));
							block.statements.set(i, second);
							block.statements.set(i + 1, first);
							// Setting i to -1 restarts the scan at index 0 after the increment,
							// because the swap can form new pairs earlier in the block.
							i = -1;
						}
					}
				}
			}
		}
	}
}
