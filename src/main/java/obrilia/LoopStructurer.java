package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Each call structures at most one loop and returns true; loops of other types are skipped.
 */
public class LoopStructurer extends Validator {

	private final static Logger logger = Logger.forClass(LoopStructurer.class);
	final private static LoopComparator comparator = new LoopComparator();
	/**
	 * When false, loops whose exits go to several targets are left alone and only linear, head-
	 * and tail-controlled loops are structured.
	 */
	final private boolean multipleExits;

	public LoopStructurer(boolean multipleExits) {
		this.multipleExits = multipleExits;
	}

	@Override
	public boolean accepts(BlockContainer blocks) {
		GraphAnalyzer analyzer = new GraphAnalyzer(blocks);
		List<GeneralLoop> loops = analyzer.findLoops();
		Collections.sort(loops, comparator);
		// Loops are tried in comparator order, so simpler loop types and shorter chains go first.
		for (GeneralLoop loop : loops) {
			try {
				LoopType loopType = loop.getLoopType();

				if (loopType == LoopType.HeadControlled) {
					structureHeadControlled(blocks, loop);
					return true;
				} else if (loopType == LoopType.TailControlled) {
					structureTailControlled(blocks, loop);
					return true;
				} else if ((multipleExits && loopType == LoopType.MultipleExitTargets) || (loopType == LoopType.Linear)) {
					structureLinearLoop(blocks, loop);
					return true;
				}
			} catch (Throwable ex) {
				// Wraps any failure, including assertion errors, so that the message names the
				// loop being transformed.
				throw new RuntimeException("The transformation of " + loop + " failed.", ex);
			}
		}
		return false;
	}

	/**
	 * Returns the index of the single jump that neither leaves the loop nor goes to the continue
	 * target, i.e. the jump to the next chain block, or -1 if there is none.
	 */
	private int findExitJumpIndex(BasicBlock block, Collection exitTargets, int continueTarget) {
		int index = -1;
		for (int x = 0; x < block.jumps.size(); x++) {
			BlockJump jump = block.jumps.get(x);
			if (exitTargets.contains(jump.target())) continue;
			if (jump.target() == continueTarget) continue;
			assert index == -1;
			index = x;
		}
		return index;
	}

	/**
	 * Turns a head-controlled loop (header with a conditional jump into the body, body jumping
	 * back to the header) into a loop statement in the header.
	 */
	private void structureHeadControlled(BlockContainer<BasicBlock> blocks, GeneralLoop loop) {
		assert loop.chain.size() == 2;
		assert loop.blocksWithIncoming.size() == 1;
		assert loop.blocksWithOutgoing.size() == 1;
		assert loop.blocksWithOutgoing.equals(loop.blocksWithIncoming);

		// The single block with incoming edges is the header; the other chain block is the body.
		int headerId = loop.blocksWithIncoming.first();
		int bodyId = loop.chain.first() == headerId ? loop.chain.last() : loop.chain.first();
		assert headerId != bodyId;

		BasicBlock header = blocks.getBlock(headerId);
		BasicBlock body = blocks.getBlock(bodyId);
		assert header.statements.isEmpty();
		assert body.jumps.size() == 1;
		assert body.jumps.get(0).target() == headerId;

		// The jump into the body is moved to index 0 so its condition becomes the loop condition.
		moveJumpToFront(header, bodyId);
		ConditionalBranch loop2 = new ConditionalBranch(header.jumps.get(0).condition(), bodyId);
		body.refresh();
		header.statements.add(loop2);

		// Removing the jumps leaves the header with its exit jump and the body with none, since
		// the loop statement now covers the back edge.
		header.jumps.remove(0);
		body.jumps.remove(0);
	}

	/**
	 * A single block jumping back to itself: its statements move into a new block that becomes the
	 * body of a tail loop placed in the original block.
	 */
	private void structureTailControlled(BlockContainer<BasicBlock> blocks, GeneralLoop loop) {
		assert loop.chain.size() == 1;
		BasicBlock block = blocks.getBlock(loop.chain.first());
		final int originalId = block.id;
		// The self-jump is moved to the front so its condition becomes the loop condition.
		moveJumpToFront(block, originalId);
		BasicBlock copy = blocks.newBlock();
		TailLoopBranch loop2 = new TailLoopBranch(block.jumps.get(0).condition(), copy.id);
		copy.refresh();
		copy.statements.addAll(block.statements);
		block.statements.clear();
		block.statements.add(loop2);
		block.jumps.remove(0);
	}

	/** Moves the single jump to the given target to be the first of all jumps. */
	private void moveJumpToFront(BasicBlock block, int target) {
		// Requires exactly one jump to the target; the loop then swaps it with its predecessor
		// until it is at index 0.
		assert countJumpsTo(block, target) == 1;
		while (true) {
			int index = indexOfJumpTo(block, target);
			if (index == 0) break;
			RangeSimplifier.simplifyRange(block, index - 1, index);
		}
	}

	private int countJumpsTo(BasicBlock block, int target) {
		int count = 0;
		for (BlockJump jump : block.jumps) {
			if (jump.target() == target) count++;
		}
		return count;
	}

	private int indexOfJumpTo(BasicBlock block, int target) {
		for (int x = 0; x < block.jumps.size(); x++) {
			if (block.jumps.get(x).target() == target) return x;
		}
		throw new RuntimeException();
	}

	/** Searches a general if-else over the loop's exit targets whose blocks contain no break or continue yet. */
	private GeneralIfElse findLoopExitRegion(BlockContainer<BasicBlock> blocks, GeneralLoop loop) {
		final ArrayList exitTargets = new ArrayList(loop.outgoingTargets);
		List<GeneralIfElse> regions = new ArrayList<GeneralIfElse>();
		// The first region found is used; it is dropped if one of its if-blocks already holds a
		// break or continue, because its blocks would then receive a second loop control
		// statement.
		new GraphAnalyzer(blocks).addIfElseGroups(regions, -42, exitTargets);
		if (regions.isEmpty()) return null;
		GeneralIfElse region = regions.get(0);
		boolean bodyOfRegionContainsLoopExit = false;
		for (int blockId : region.ifBlockIds) {
			BasicBlock block = blocks.getBlock(blockId);
			for (Statement statement : block.statements) {
				if (statement instanceof ContinueStatement || statement instanceof BreakStatement) {
					bodyOfRegionContainsLoopExit = true;
					break;
				}
			}
			if (bodyOfRegionContainsLoopExit) break;
		}
		region = bodyOfRegionContainsLoopExit ? null : region;

		return region;
	}

	/**
	 * Merges the chain of loop blocks into one new block that becomes the body of an endless loop in the
	 * header. Jumps to the header or to exit targets become statements; with several exit targets and no
	 * suitable if-else, an exit block selects the target through a register named after it.
	 */
	private void structureLinearLoop(BlockContainer<BasicBlock> blocks, GeneralLoop loop) {
		assert loop.getLoopType() == LoopType.Linear || loop.getLoopType() == LoopType.MultipleExitTargets;
		assert loop.blocksWithIncoming.size() == 1;

		final boolean linear = loop.getLoopType() == LoopType.Linear;
		assert linear == (loop.outgoingTargets.size() == 1);
		final GeneralIfElse loopExitRegion = findLoopExitRegion(blocks, loop);

		final List<Integer> exitTargets = new ArrayList<Integer>(loop.outgoingTargets);
		Collections.sort(exitTargets);
		String label = null;
		BasicBlock exitBlock = null;
		// With several exit targets and no usable region, the exit block tests a 4-byte register
		// named after the block: value i selects exitTargets[i], and the last target needs no
		// test. For targets {7, 9, 12}, 0 goes to 7, 1 goes to 9, and anything else goes to 12.
		if (!linear && loopExitRegion == null) {
			exitBlock = blocks.newBlock();
			label = "exit" + exitBlock.id;
			for (int i = 0; i < exitTargets.size(); i++) {
				final int target = exitTargets.get(i);
				CompareExpr condition;
				if (i == exitTargets.size() - 1) {
					condition = null;
				} else {
					Register reg = new Register(label);
					reg.addSizeTrait2(4);
					IntConst constant = InstructionEmitter.intConst(i, 4);
					condition = new CompareExpr("==", reg, constant);
					condition.setBoolSize();
				}
				exitBlock.jumps.add(new BlockJump(condition, target));
			}
		}

		BasicBlock newBlock = blocks.newBlock();
		newBlock.refresh();
		int headerId = loop.blocksWithIncoming.first();

		// The chain is walked from the header by following the single jump that stays inside the
		// loop.
		int current = loop.blocksWithIncoming.first();
		for (int loopIndex = 0; loopIndex < loop.chain.size(); loopIndex++) {
			boolean isLast = loopIndex == loop.chain.size() - 1;
			BasicBlock block = blocks.getBlock(current);

			// Copy all statements in the merged block.
			newBlock.statements.addAll(block.statements);
			block.statements.clear();

			// Afterwards the jump to the next chain block, if any, is last.
			normalizeLoopJumps(block, exitTargets, headerId);

			// Replace target jumps by appropriate break / continue statements.
			int nextCurrent = -1;
			for (BlockJump jump : block.jumps) {
				LoopControlStatement statement = null;
				int exitIndex = -1;
				final int jumpTarget = jump.target();
				// Jumps back to the header become ContinueStatement and jumps to exit targets become
				// BreakStatement, as in C: continue starts the next pass, break leaves the loop.
				if (jumpTarget == headerId) {
					statement = new ContinueStatement();
				} else if (exitTargets.contains(jumpTarget)) {
					statement = new BreakStatement();
					exitIndex = exitTargets.indexOf(jumpTarget);
				} else {
					assert nextCurrent == -1 : "Jump '" + jump + "' of block " + current + " wants to set next but it is already set to  " + nextCurrent;
					nextCurrent = jumpTarget;
				}

				// We can omit the last continue statement.
				if (statement != null) {
					// Only the last chain block may end with an unconditional leave, and its jump
					// back to the header is dropped because the endless loop repeats anyway.
					if (!isLast) {
						assert jump.condition() != null;
					} else {
						if (statement instanceof ContinueStatement) statement = null;
					}
				}

				// Append the condition if it exists.
				if (statement != null) {
					if (jump.condition() == null && linear) {
						// no condition --> no condition jump required
						newBlock.statements.add(statement);
					} else if (!linear && loopExitRegion != null && statement instanceof BreakStatement) {
						BasicBlock targetBlock = blocks.getBlock(jumpTarget);
						// For an exit into the join block, a new block holds the statement; for an
						// exit into an if-block, that block's jump to the join is replaced by the
						// statement.
						if (jumpTarget == loopExitRegion.joinBlockId) {
							BasicBlock continueBlock = blocks.newBlock();
							continueBlock.statements.add(statement);
							continueBlock.refresh();
							newBlock.statements.add(new ConditionalJump(jump.condition(), continueBlock.id, -1));
						} else {
							assert loopExitRegion.ifBlockIds.contains(jumpTarget);
							assert targetBlock.jumps.size() == 1;
							assert targetBlock.jumps.get(0).target() == loopExitRegion.joinBlockId;
							targetBlock.jumps.clear();
							targetBlock.statements.add(statement);
							targetBlock.refresh();
							newBlock.statements.add(new ConditionalJump(jump.condition(), jumpTarget, -1));
						}
					} else {
						BasicBlock goBlock = blocks.newBlock();
						goBlock.refresh();
						// Before leaving, the exit index is stored in the register so the exit
						// block after the loop picks the matching target.
						if (exitBlock != null && exitIndex != -1) {
							IntConst index = InstructionEmitter.intConst(exitIndex, 4);
							Register reg = new Register(label);
							reg.addSizeTrait2(4);
							goBlock.statements.add(new Assignment(EffectKind.NORMAL, index, reg));
						}
						goBlock.statements.add(statement);
						newBlock.statements.add(new ConditionalJump(jump.condition(), goBlock.id, -1));
					}
				}
			}

			block.jumps.clear();

			// The header block stays as the loop holder; the other chain blocks are removed once
			// their content is merged.
			if (current != headerId) {
				block.refresh();
				blocks.removeBlockById(block.id);
			}
			current = nextCurrent;
		}

		BasicBlock header = blocks.getBlock(headerId);
		// The loop condition is the constant true, so the loop ends only through the statements
		// placed in the merged block.
		ConditionalBranch loop2 = new ConditionalBranch(InstructionEmitter.boolConst(true), newBlock.id);
		header.statements.add(loop2);
		if (linear) {
			header.jumps.add(new BlockJump(null, exitTargets.get(0)));
		} else if (loopExitRegion != null) {
			header.jumps.add(new BlockJump(null, loopExitRegion.joinBlockId));
		} else {
			header.jumps.add(new BlockJump(null, exitBlock.id));
		}
	}

	/**
	 * Orders the jumps of a loop block so that the jump to the next block of the chain comes last.
	 */
	private void normalizeLoopJumps(BasicBlock block, Collection breakTargets, int contTarget) {
		int index = findExitJumpIndex(block, breakTargets, contTarget);
		if (index == -1) {
			// No jump to another block of the chain.
			assert block.jumps.size() <= 2 : ("for block " + block.id
					+ " break targets are " + breakTargets
					+ " and continue target is " + contTarget);
			// With no next-block jump, two jumps are swapped unless the second already goes to the
			// continue target.
			if (block.jumps.size() == 2 && block.jumps.get(1).target() != contTarget) {
				RangeSimplifier.simplifyRange(block, 0, 1);
			}
		} else if (index != block.jumps.size() - 1) {
			// The jump to the next chain block has to be moved to the fall-through position.
			RangeSimplifier.simplifyRange(block, index, block.jumps.size() - 1);
		}

		// Check the jump order
		int[] targets = new int[block.jumps.size()];
		for (int i = 0; i < block.jumps.size(); i++) {
			targets[i] = block.jumps.get(i).target();
		}

		if (block.jumps.size() == 1) {
			// Only a "continue" jump exists.
			assert targets[0] == contTarget;
		} else if (block.jumps.size() == 2) {
			// A "break" and a "continue" jump exist in any order.
			if (!breakTargets.contains(targets[0])) {
				assert targets[0] == contTarget;
			} else {
				// The order is already correct.
			}
		} else if (block.jumps.size() == 3) {
			// Two "break" and one "continue" jump exist.
			assert (breakTargets.contains(targets[0]) && targets[1] == contTarget)
					|| (breakTargets.contains(targets[1]) && targets[0] == contTarget);
		} else {
			assert false;
		}
	}

}
