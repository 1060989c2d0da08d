/*
 * Performs one if-else restructuring step per accepts call. Chains are sorted with
 * RegionComparator so that unguarded regions with more branch blocks come first, and only the
 * first region is handled. A guarded region first has its jumps merged by arrangeBranches.
 * Otherwise restructureIfElse splits or flips jumps until the start block holds a cascade of
 * ConditionalJump statements leading to the join block. After each reshaping step,
 * applyGeneralIfElse re-analyzes the graph and recurses into restructureIfElse.
 */
package obrilia;

import java.util.Collections;
import java.util.List;

public class IfElseRestructurer extends Validator {

	private final static Logger logger = Logger.forClass(IfElseRestructurer.class);
	final private static RegionComparator comparator = new RegionComparator();

	@Override
	public boolean accepts(BlockContainer blocks) {
		GraphAnalyzer analyzer = new GraphAnalyzer(blocks);
		List<GeneralIfElse> regions = analyzer.findIfElseChains();
		Collections.sort(regions, comparator);
		if (regions.isEmpty()) return false;

		GeneralIfElse region = regions.get(0);
		if (region.needsGuard()) {
			arrangeBranches(blocks, region);
		} else {
			restructureIfElse(blocks, region);
		}

		return true;
	}

	/** Arranges the internal branches to be able to restructure all of them later on. */
	private void arrangeBranches(BlockContainer<BasicBlock> blocks, GeneralIfElse region) {
		BasicBlock block = blocks.getBlock(region.startBlockId);
		int safetyCounter = 0;
		// Merges the first unrelated jump after the first related one with its predecessor until
		// none is left. The assertion caps the passes at half the squared jump count.
		while (true) {
			assert safetyCounter < (block.jumps.size() * block.jumps.size()) / 2 : "Too many loops " + safetyCounter;
			int titlePos = region.indexOfRelatedFrom(0);
			assert titlePos != -1;
			int unrelatedPos = region.indexOfUnrelatedFrom(titlePos);
			if (unrelatedPos == -1) break;
			RangeSimplifier.simplifyRange(block, unrelatedPos - 1, unrelatedPos);
			safetyCounter++;
		}

		// With join jumps and a fall-through not near the end, all jumps from the fall-through to
		// the last are merged into one range.
		if (region.hasJoinJumps() && !region.fallsThroughNearEnd()) {
			int fallThroughPos = region.indexOfFallThrough();
			assert fallThroughPos != -1;
			RangeSimplifier.simplifyRange(block, fallThroughPos, block.jumps.size() - 1);
		}

		applyGeneralIfElse(blocks, region.startBlockId, region.joinBlockId);
	}

	/** Restructures the given general if-else so that it matches a condition-cascade. */
	private void restructureIfElse(BlockContainer<BasicBlock> blocks, GeneralIfElse region) {
		report("easy general if-else " + region);
		assert !region.needsGuard();

		// Leading unrelated jumps stay in the start block, the rest move to a new block, and an
		// unconditional jump to that block is appended. With five jumps and two leading unrelated,
		// jumps 2 to 4 move and three jumps remain.
		if (region.firstIsUnrelated()) {
			BasicBlock splitBlock = blocks.newBlock();
			report("split jumps before (new-block is " + splitBlock.id + ")");
			BasicBlock block = blocks.getBlock(region.startBlockId);
			int totalCount = block.jumps.size();
			int countToMove = totalCount - region.countLeadingUnrelated();
			int unrelatedCount = region.countLeadingUnrelated();
			for (int x = unrelatedCount; x < block.jumps.size(); x++) {
				splitBlock.jumps.add(block.jumps.get(x).copy());
			}
			// Removing at the fixed index shifts later jumps down, so each pass deletes the next
			// moved jump.
			for (int x = 0; x < countToMove; x++) {
				block.jumps.remove(unrelatedCount);
			}
			block.jumps.add(new BlockJump(null, splitBlock.id));
			applyGeneralIfElse(blocks, splitBlock.id, region.joinBlockId);
			return;
		}

		// With join jumps and the fall-through not last, rewriteAsSwitch swaps the last two jumps
		// and the region is analyzed again.
		boolean needsFlip = region.hasJoinJumps() && !region.lastIsFallThrough();
		if (needsFlip) {
			report("make fall through last");
			BasicBlock firstBlock = blocks.getBlock(region.startBlockId);
			rewriteAsSwitch(firstBlock);
			applyGeneralIfElse(blocks, firstBlock.id, region.joinBlockId);
			return;
		}

		BasicBlock block = blocks.getBlock(region.startBlockId);
		int elseBlockId = -1;
		ConditionalJump nextConditionalJump = null;
		int originalCount = block.jumps.size();
		// Walks the jumps from last to first, building the cascade bottom-up. Each conditional's
		// else target is the block made for the jump after it, so the first jump becomes the head
		// condition.
		for (int x = originalCount - 1; x >= 0; x--) {
			final BlockJump jump = block.jumps.get(x);
			BranchKind kind = region.classifyJump(x);
			boolean isLast = (x == originalCount - 1);
			if (kind == BranchKind.fallThrough) {
				assert isLast;
				assert jump.isFallThrough();
				continue;
			}

			if (kind == BranchKind.ifJump) {
				report("  " + block.id + " if {" + jump.target() + "} else {" + elseBlockId + '}');

				if (isLast) {
					// The last jump is unconditional; its target becomes the else-block of the next condition.
					elseBlockId = jump.target();
				} else {
					Expression2 condition;
					int originalTarget = jump.target();
					int positiveButcherTarget = originalTarget;
					int negativeButcherTarget = elseBlockId;
					// Once an else block exists, a non-equality condition is negated and the
					// targets are swapped, so the original target becomes the negative branch.
					if (elseBlockId != -1 && !jump.condition().isEquality()) {
						final NotExpr notExpr = new NotExpr(jump.condition());
						condition = notExpr.simplified();
						positiveButcherTarget = negativeButcherTarget;
						negativeButcherTarget = originalTarget;
					} else {
						condition = jump.condition();
					}
					assert positiveButcherTarget != -1;

					nextConditionalJump = new ConditionalJump(condition, positiveButcherTarget, negativeButcherTarget);
					// Every jump but the first gets a new block holding its conditional. The first
					// one's conditional is added to the start block itself.
					if (x > 0) {
						BasicBlock nextBlock = blocks.newBlock();
						nextBlock.statements.add(nextConditionalJump);
						nextBlock.refresh();
						elseBlockId = nextBlock.id;
					} else {
						elseBlockId = -9999;
					}
				}

				// The target block is now reached through the conditional jump; drop its single jump.
				BasicBlock targetBlock = blocks.getBlock(jump.target());
				targetBlock.refresh();
				assert targetBlock.jumps.size() == 1;
				targetBlock.jumps.clear();
			}
		}
		if (logger.isEnabled()) {
		}

		// The start block receives the head conditional and keeps only an unconditional jump to
		// the join.
		block.statements.add(nextConditionalJump);
		block.jumps.clear();
		block.jumps.add(new BlockJump(null, region.joinBlockId));
	}

	/**
	 * Re-analyzes the blocks and restructures the general if-else with the given start and join.
	 */
	private void applyGeneralIfElse(BlockContainer<BasicBlock> block, int startId, int joinId) {
		// Reachability is recomputed first, because the preceding edits changed block jumps.
		new ReachabilityAnalyzer(block).analyze();
		final GraphAnalyzer analyzer = new GraphAnalyzer(block);
		List<GeneralIfElse> subRegions = analyzer.findIfElseChains();
		Collections.sort(subRegions, comparator);
		for (GeneralIfElse subRegion : subRegions) {
			if (subRegion.startBlockId == startId && subRegion.joinBlockId == joinId) {
				assert !subRegion.needsGuard();
				restructureIfElse(block, subRegion);
				return;
			}
		}
		assert false : "Did not find a general-if-else for start " + startId + " and join " + joinId;
		assert false : "fix";
	}

	/**
	 * Swaps the last two jumps of the block, negating the condition, so that the fall-through comes last.
	 */
	private void rewriteAsSwitch(BasicBlock block) {
		assert block.jumps.size() >= 2 : "L" + block.getIndex() + " has less then two jumps; no switch possible";
		// Jumps [..., if c goto A, goto B] become [..., if !c goto B, goto A].
		BlockJump condition = block.jumps.get(block.jumps.size() - 2);
		BlockJump original = block.jumps.get(block.jumps.size() - 1);

		block.jumps.remove(original);
		block.jumps.remove(condition);
		block.jumps.add(new BlockJump(new NotExpr(condition.condition()).simplified(), original.target()));
		block.jumps.add(new BlockJump(null, condition.target()));
	}
}
