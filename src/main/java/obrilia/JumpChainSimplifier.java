/*
 * Folds two chained conditional jumps into one. A conditional jump with no else target that leads
 * to a block whose only statement is another such jump is replaced by a jump to the second target,
 * on the AND of both conditions. At most one fold is made per call, and true is returned when one
 * is made.
 */
package obrilia;

import java.util.Iterator;

public class JumpChainSimplifier extends Validator
{

    public boolean accepts(final BlockContainer container)
    {
        for (Iterator it = container.getBlocks().iterator(); it.hasNext();)
        {
            final BasicBlock block = (BasicBlock) it.next();
            final int statements = block.statements.size();
            for (int i = 0; i < statements; i++)
            {
                final Statement statement = (Statement) block.statements.get(i);
                if (!(statement instanceof ConditionalJump))
                    continue;
                final ConditionalJump firstJump = (ConditionalJump) statement;
                // −1 marks a missing else target; jumps that have one are skipped.
                if (firstJump.getElseTarget() != -1)
                    continue;
                final BasicBlock targetBlock = (BasicBlock) container.getBlock(firstJump.getTarget());
                if (targetBlock.statements.size() == 1 && (targetBlock.statements.get(0) instanceof ConditionalJump))
                {
                    final ConditionalJump secondJump = (ConditionalJump) (targetBlock.statements.get(0));
                    if (secondJump.getElseTarget() != -1)
                        continue;

                    assert targetBlock.jumps.isEmpty();
                    assert targetBlock.isIncluded();

                    final ConditionalJump conditionalJump = new ConditionalJump(new AndExpr(firstJump.getExpression(), secondJump.getExpression()), secondJump.getTarget(), -1);
                    // Only the first block's statement is replaced; the target block is left
                    // unchanged.
                    block.statements.set(i, conditionalJump);
                    return true;
                }
            }

        }
        return false;
    }

}
