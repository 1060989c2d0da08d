/*
 * Merges one pair of blocks per call and then returns true. It looks for the first non-returning
 * block whose single jump goes to a block that has exactly one predecessor and is neither itself
 * nor the entry. It appends the target's statements and jumps to that block and removes the
 * target. A false result means no such pair exists.
 */
package obrilia;

import java.util.Iterator;

/**
 * If a block is only jumped to by one block we can merge them safely. 
 * 
 */
public class ConcatBlocks extends Validator {

	@Override
	public boolean accepts(BlockContainer bc) {
		final Iterator iterator = bc.blocks().iterator();
		while (iterator.hasNext()) {
			BasicBlock block = (BasicBlock) iterator.next();
			block.visit(bc);
			if (block.endsWithReturn()) {
				continue;
			}
			// Only has one definite jump
			if (block.jumps.size() == 1) {
				BlockJump jump = (BlockJump) block.jumps.get(0);
				assert jump.isDefault() : "Block "+block.index+" has no default jump but jumps to "+jump.getTarget()+" with cond "+jump.getCondition();
				BasicBlock target = (BasicBlock) bc.getBlock(jump.getTarget());
				if (target.predecessors.size() == 1 && target.getIndex() != block.getIndex()
						&& target.getIndex() != bc.getEntryBlockId()) {
					// The target has one predecessor and this block jumps to it, so that
					// predecessor must be this block.
					assert ((Integer) target.predecessors.iterator().next()).intValue() == block.getIndex();
					report("concat L"+block.index+" and L"+target.getIndex());
					// Merge the blocks
					block.jumps.remove(0);
					block.statements.addAll(target.statements);
					target.statements.clear();
					block.jumps.addAll(target.jumps);
					target.jumps.clear();
					bc.removeBlock(target.index);
					return true;
				}
			}
		}
		return false;
	}
	
}
