package obrilia;

import java.util.Iterator;
import java.util.List;

/**
 * Progate end-block to all callers if possible.
 * Deletes empty blocks that have no effect on program but bind whole jumps together.
 * Safe unless a loop like 
 * <code>
 * block 1:
 *  if (a) goto 2 
 * block 2:
 *  do not access a!
 * </code>
 * <p/>
 * We can replace all references from block 1 to block 2 with all jumps of block 2
 */
public class EmptyBlockRemover extends Validator {
	
	/**
	 * When false, blocks with several jumps and several callers are skipped.
	 */
	private final boolean strict;

	public EmptyBlockRemover(boolean strict) {
		this.strict = strict;
	}
	
	@Override
	public boolean accepts(BlockContainer blockContainer) {
		for (Iterator i = blockContainer.blocks().iterator(); i.hasNext();) {
			BasicBlock block = (BasicBlock) i.next();
			block.visit(blockContainer);
			if (!block.endsWithReturn()) {
				// Only empty blocks with callers are removed; a self-loop is kept.
				if (block.statements.isEmpty() && !block.predecessors.contains(block.getIndex()) && !block.predecessors.isEmpty()) {
					
					// if not strict this increases the back references of this node so we never optimize one out than
					// some other.
					if (strict || block.jumps.size() <= 1 || block.predecessors.size() <= 1) {
						// Entry points are never removed even when empty.
						if (block.index != blockContainer.getEntryBlockId()) {
							report("The block "+block.getIndex()+" has no statements. Trying to append the jumps of it to to all callers any may remove it. Callers are "+block.predecessors+".");
							int success = 0;
							for (Iterator ci = block.predecessors.iterator(); ci.hasNext();) {
								int caller = (Integer) ci.next();
								BasicBlock callerBlock = (BasicBlock) blockContainer.getBlock(caller);
								if (retargetJump(callerBlock, block.getIndex())) {
									assert ((BlockJump) callerBlock.jumps.get(callerBlock.jumps.size() - 1)).getTarget() == block.getIndex();
									success++;
									// The jump into the empty block is last after retargetJump, so
									// it is replaced by copies of the block's own jumps.
									callerBlock.jumps.remove(callerBlock.jumps.size() - 1);
									// Merge jumps
									for (BlockJump jump : (List<BlockJump>) block.jumps) {
										// Each caller gets its own copy so jump objects are not
										// shared.
										callerBlock.jumps.add(jump.copy());
									}
									report("  concated jumps of block "+block.index+" to block "+caller);
								}
								else {
									throw new IllegalArgumentException("There are multiple jumps to block " + caller + " in block "+block.index);
								}
							}
							if (success > 0) {
								blockContainer.removeBlock(block.index);
								// Stops after one removal because callers changed; the caller runs
								// again.
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Moves the one jump to target to the end of the jump list; zero or several such jumps throw.
	 */
	private boolean retargetJump(BasicBlock block, int target) {
		int matchedIndex = -1;
		int matchCount = 0;
		for (int x = 0; x < block.jumps.size(); x++) {
			BlockJump jump = (BlockJump) block.jumps.get(x);
			if (jump.getTarget() == target) {
				matchedIndex = x;
				matchCount++;
			}
		}
		if (matchCount != 1) {
			throw new RuntimeException("Found multiple calls (" + matchCount + ") to block " + target + " in the jumps of "+block.index);
		}
		if (matchedIndex == block.jumps.size() - 1) {
			// Nothing todo
			return true;
		}
		else {
			// Rearrange the jumps so the matched jump comes last
			RangeSimplifier.simplifyRange(block, matchedIndex, block.jumps.size() - 1);
			return true;
		}
	}
	
}
