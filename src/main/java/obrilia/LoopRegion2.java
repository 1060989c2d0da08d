/*
 * Models a loop as an ordered list of LoopItem body entries, plus the ids of its preloop, start,
 * update, repeat and join regions, all looked up in regionMap. The first and the last body items
 * that do not flow on to the next decide whether the loop tests at the top, at the bottom, or with
 * a trailing break. getRegionId, getRegionBlock and getLoopBodyRegions build on those tests. A
 * region that reports needing a transform rules these shapes out.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicInteger;

public class LoopRegion2 extends Region {
	private final List bodyRegions;
	private final int preloopRegionId;
	private final int hiddenLoopStartRegionId;
	private final int visibleLoopStartRegionId;
	private final int updateRegionId;
	private final int repeatRegionId;
	private final int joinRegionId;

	public LoopRegion2(
			SortedSet outgoingEdges,
			BlockContainer regionMap,
			BlockContainer blockMap,
			List bodyRegions,
			int preloopRegionId,
			int hiddenLoopStartRegionId,
			int visibleLoopStartRegionId,
			int updateRegionId,
			int repeatRegionId,
			int joinRegionId) {
		super(outgoingEdges, regionMap, blockMap);
		assert bodyRegions.size() > 0;

		this.bodyRegions = bodyRegions;
		this.preloopRegionId = preloopRegionId;
		this.hiddenLoopStartRegionId = hiddenLoopStartRegionId;
		this.visibleLoopStartRegionId = visibleLoopStartRegionId;
		this.updateRegionId = updateRegionId;
		this.repeatRegionId = repeatRegionId;
		this.joinRegionId = joinRegionId;
	}

	/**
	 * True when the visible start region is settled and the first body item that does not flow on
	 * is a plain break (no extra region) whose region needs no transform.
	 */
	public boolean isPreTestLoop() {
		if (regionNeedsTransform(visibleLoopStartRegionId)) {
			return false;
		}
		// else
		LoopItem item = findFirstBreakItem(new AtomicInteger());
		if (item.type == LoopItemType.WITH_BREAK && item.extraRegion == -1) {
			return !regionNeedsTransform(item.mainRegion);
		}
		// else
		return false;
	}

	/**
	 * Same first-item test as the pre-test case, but the break region must also be a LoopRegion
	 * whose body statements are all resolved (no phi is left).
	 */
	public boolean isPostTestLoop() {
		if (regionNeedsTransform(visibleLoopStartRegionId)) {
			return false;
		}
		// else
		LoopItem item = findFirstBreakItem(new AtomicInteger());
		if (item.type == LoopItemType.WITH_BREAK && item.extraRegion == -1) {
			return allEdgesResolved(item.mainRegion);
		}
		// else
		return false;
	}

	/**
	 * Mirrors isPreTestLoop on the last such item, but without the check on the visible start
	 * region.
	 */
	public boolean hasTrailingBreak() {
		LoopItem item = findLastBreakItem(new AtomicInteger());
		if (item.type == LoopItemType.WITH_BREAK && item.extraRegion == -1) {
			return !regionNeedsTransform(item.mainRegion);
		}
		// else
		return false;
	}

	/**
	 * Uses the first break item's region for a pre-test loop, or for a post-test loop when check
	 * is true. Failing that, it uses the last break item's region for a trailing break, and
	 * otherwise it throws.
	 */
	public int getRegionId(boolean check) {
		if (isPreTestLoop()|| (check && isPostTestLoop())) {
			return findFirstBreakItem(new AtomicInteger()).mainRegion;
		}
		
		if (hasTrailingBreak()) {
			return findLastBreakItem(new AtomicInteger()).mainRegion;
		}
		
		
		throw new RuntimeException("Can not get the region id of the control.");
	}

	/**
	 * Passes false, so a loop that is only post-test falls through to the trailing-break case.
	 */
	public BasicBlock getHeaderBlock() {
		return getRegionBlock(false);
	}
	
	/**
	 * The exit block of the control region must have exactly two successors.
	 */
	public BasicBlock getRegionBlock(boolean check) {
		int regionId = getRegionId(check);
		Region region = (Region) regionMap.blockAt(regionId);
		BasicBlock headerBlock = region.getExitRegionBlock();
		assert headerBlock.getSuccessors().size() == 2;
		return headerBlock;
	}

	/**
	 * Counts the NORMAL_FLOW_TO_NEXT items that come before the first break item.
	 */
	public int countLeadingRegions() {
		AtomicInteger count = new AtomicInteger();
		findFirstBreakItem(count);
		return count.get();
	}

	public int countTrailingRegions() {
		AtomicInteger count = new AtomicInteger();
		findLastBreakItem(count);
		return count.get();
	}

	/**
	 * Take items [N, N, B, X, Y] where B is the first break: a pre-test loop skips the 2 leading
	 * items plus B and returns [X, Y]. For [X, Y, B, N] with a trailing break, N and B are dropped
	 * and the result is [X, Y]. Both results are subList views of bodyRegions.
	 */
	public List getLoopBodyRegions() {
		if (isPreTestLoop()) {
			return bodyRegions.subList(1 + countLeadingRegions(), bodyRegions.size());
		}
		// else
		if (hasTrailingBreak()) {
			return bodyRegions.subList(0, bodyRegions.size() - 1 - countTrailingRegions());
		}
		// else
		return bodyRegions;
	}

	/**
	 * Walks forward and adds each flow-through item to count. It stops at the first item whose
	 * region needs a transform or whose type is not NORMAL_FLOW_TO_NEXT, and throws if every item
	 * flows through.
	 */
	private LoopItem findFirstBreakItem(AtomicInteger count) {
		for (Iterator row = bodyRegions.iterator(); row.hasNext();) {
			LoopItem item = (LoopItem) row.next();
			if (regionNeedsTransform(item.mainRegion)) {
				return item;
			}
			// else
			if (item.type == LoopItemType.NORMAL_FLOW_TO_NEXT) {
				count.incrementAndGet();
				continue;
			}
			return item;
		}
		throw new RuntimeException();
	}

	private LoopItem findLastBreakItem(AtomicInteger count) {
		// Reverses a copy, so bodyRegions keeps its order.
		List list = new ArrayList(bodyRegions);
		Collections.reverse(list);
		for (Iterator row = list.iterator(); row.hasNext();) {
			LoopItem item = (LoopItem) row.next();
			if (regionNeedsTransform(item.mainRegion)) {
				return item;
			}
			// else
			if (item.type == LoopItemType.NORMAL_FLOW_TO_NEXT) {
				count.incrementAndGet();
				continue;
			}
			return item;
		}
		throw new RuntimeException();
	}

	@Override
	public BlockRegion getEntryBlock() {
		BlockRegion entry = ((Region) regionMap.getBlock(preloopRegionId)).getEntryBlock();
		return entry;
	}

	@Override
	public BlockRegion getExitBlock() {
		BlockRegion exit = ((Region) regionMap.getBlock(joinRegionId)).getExitBlock();
		return exit;
	}

	@Override
	public String describeContents() {
		return "bodyRegions=" + bodyRegions + ", "
				+ "preloopRegionId=" + preloopRegionId + ", "
				+ "hiddenLoopStartRegionId=" + hiddenLoopStartRegionId + ", "
				+ "visibleLoopStartRegionId=" + visibleLoopStartRegionId + ", "
				+ "updateRegionId=" + updateRegionId + ", "
				+ "repeatRegionId=" + repeatRegionId + ", "
				+ "joinRegionId=" + joinRegionId;
	}

	/**
	 * True when any of these region ids, or any body item's main or extra region, reports needing
	 * a transform.
	 */
	@Override
	public boolean needsTransform() {
		return regionNeedsTransform(preloopRegionId)
			|| regionNeedsTransform(hiddenLoopStartRegionId)
			|| regionNeedsTransform(visibleLoopStartRegionId)
			|| regionNeedsTransform(updateRegionId)
			|| regionNeedsTransform(joinRegionId)
			|| bodyNeedsTransform();
	}

	/**
	 * An item whose extraRegion is -1 has only its main region checked.
	 */
	private boolean bodyNeedsTransform() {
		for (Iterator iter = bodyRegions.iterator(); iter.hasNext();) {
			LoopItem property = (LoopItem) iter.next();
			if (regionNeedsTransform(property.mainRegion)) {
				return true;
			} else {
				if (property.extraRegion == -1) {
					continue;
				} else {
					if (regionNeedsTransform(property.extraRegion)) {
						return true;
					} else {
						continue;
					}
				}
			}
		}
		return false;
	}

	public List getBodyRegions() {
		return bodyRegions;
	}

	public int getPreloopRegionId() {
		return preloopRegionId;
	}

	public int getHiddenLoopStartRegionId() {
		return hiddenLoopStartRegionId;
	}

	public int getVisibleLoopStartRegionId() {
		return visibleLoopStartRegionId;
	}

	public int getUpdateRegionId() {
		return updateRegionId;
	}

	public int getRepeatRegionId() {
		return repeatRegionId;
	}

	public int getJoinRegionId() {
		return joinRegionId;
	}
	
	public int getHiddenStartRegionId() {
		return hiddenLoopStartRegionId;
	}
	
	public int getRepeatStartRegionId() {
		return repeatRegionId;
	}

	private boolean regionNeedsTransform(int regionId) {
		Region r = (Region) regionMap.blockAt(regionId);
		return r.needsTransform();
	}

	/**
	 * Only a LoopRegion can pass. It fails at the first PHI statement in its entry block, so an
	 * empty entry block passes.
	 */
	private boolean allEdgesResolved(int regionId) {
		Region region = (Region) regionMap.blockAt(regionId);
		if (region instanceof LoopRegion) {
			LoopRegion loopRegion = (LoopRegion) region;
			for (Iterator row = loopRegion.getEntryRegionBlock().statements.iterator(); row.hasNext();) {
				Statement statement = (Statement) row.next();
				if (statement.getType() == EffectKind.PHI) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
