/*
 * Computes the stack offset at the start of each block of a Routine and the lowest offset the
 * routine reaches. It first summarizes every block, removing its StackAdjustInstruction statements
 * and keeping their sum and running minimum. It then walks the blocks reachable from the entry,
 * which starts at offset zero, giving each successor the end offset of its predecessor. When paths
 * disagree the lower offset is kept and a warning logged. Offsets go to the blocks and the minimum
 * to the routine; because the adjustments are removed, a second call would find none left.
 */
package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nonnull;

public class StackOffsetAnalyzer
{
	private static final Logger log = Logger.forClass(StackOffsetAnalyzer.class);
	/**
	 * Basic block indices to stack offsets.
	 */
	private final Map stackOffsets = new HashMap();
	/**
	 * Block index to StackEffect, filled for every block before the walk starts.
	 */
	private final Map blockEffects = new HashMap();
	private final Routine function;
	private final StackLayout stackLimit;

	public StackOffsetAnalyzer(final @Nonnull Routine function, final @Nonnull StackLayout stackLimit)
	{
		assert function != null;
		assert stackLimit != null;
		this.function = function;
		this.stackLimit = stackLimit;
	}

	public void computeStackOffsets()
	{
		for (final BasicBlock3 block : (List<BasicBlock3>) function.getBlocks()) {
			final StackEffect effect = summarizeBlock(block);
			blockEffects.put(block.getIndex(), effect);
		}

		final Set processed = new HashSet();
		final Set pending = new HashSet();

		final int entryId = function.getEntryBlockId();
		// The entry block defines offset zero, and every other offset is relative to it.
		stackOffsets.put(entryId, 0);
		pending.add(entryId);

		int minOffset = 0;

		// Worklist walk: each block is taken once, in HashSet order, and is marked processed so it
		// is not queued again.
		while (!pending.isEmpty()) {
			final int blockId = (int) (pending.iterator().next());
			final BasicBlock3 block = (BasicBlock3) function.getBlock(blockId);
			final int startOffset = (int) (stackOffsets.get(block.index));
			final StackEffect effect = (StackEffect) blockEffects.get(block.index);

			final int endOffset = startOffset + effect.netOffset;
			// Example: a block that starts at -4 with minOffset -8 and netOffset -4 ends at -8,
			// and the routine minimum becomes at most -12.
			minOffset = Math.min(minOffset, startOffset + effect.minOffset);

			for (final int successorId : (SortedSet<Integer>) block.successors) {
				// A successor's first-seen path sets its offset; later paths only compare against
				// it.
				if (stackOffsets.containsKey(successorId)) {
					if ((int) (stackOffsets.get(successorId)) != endOffset) {
						log.warn("Block " + successorId + " is already known to have a starting stack offset of "
								+ stackOffsets.get(successorId) + " but when called from " + block.index
								+ " it has an offset of " + endOffset);
						// On a mismatch the lower, deeper offset wins, so the stored value never
						// rises.
						final int min = Math.min(((int) (stackOffsets.get(successorId))), endOffset);
						stackOffsets.put(successorId, min);
					}
				} else
					stackOffsets.put(successorId, endOffset);
			}

			// Successors are queued only after the offset loop above, so each queued block already
			// has an offset stored.
			for (final int successorId : (SortedSet<Integer>) block.successors)
				if (!processed.contains(successorId) && !pending.contains(successorId))
					pending.add(successorId);
			pending.remove(blockId);
			processed.add(blockId);
		}

		// Holds because the entry starts at zero and every block minimum is at most zero.
		assert minOffset <= 0;

		// Only blocks reached from the entry get a start offset set here.
		for (final Map.Entry<Integer, Integer> entry : ((Map<Integer, Integer>) stackOffsets).entrySet()) {
			((BasicBlock3) function.getBlock(entry.getKey())).setStartStackOffset(entry.getValue());
		}

		function.setStackMinimum(minOffset);
	}

	private StackEffect summarizeBlock(final BasicBlock3 block)
	{
		int minOffset = 0;
		int netOffset = 0;

		// The running minimum is updated after every statement, not only after adjustments.
		// Example: adjustments -8 then +4 give netOffset -4 and minOffset -8.
		for (final Iterator iterator = block.body.iterator(); iterator.hasNext();) {
			final Statement statement = (Statement) iterator.next();
			if (statement instanceof StackAdjustInstruction) {
				netOffset += ((StackAdjustInstruction) statement).getAdjustment();
				// Adjustments are taken out of the body once counted, so later stages see the
				// offsets only through the block's start offset.
				iterator.remove();
			}
			minOffset = Math.min(minOffset, netOffset);
		}
		// The net change of every block must be aligned for the routine's stack layout.
		assert stackLimit.isAligned(netOffset);

		return new StackEffect(minOffset, netOffset);
	}

}
