/*
 * Orders if-else regions: unguarded before guarded, then more branch blocks first, then ascending
 * start block id and, on a tie, ascending join block id.
 */
package obrilia;

import java.util.Comparator;

class RegionComparator implements Comparator {

	public int compareRegions(GeneralIfElse a, GeneralIfElse b) {
		boolean aGuard = a.needsGuard();
		if (aGuard != b.needsGuard()) {
			if (!aGuard) return -1;
			return 1;
		}
		
		int aCount = a.ifBlockIds.size();
		int bCount = b.ifBlockIds.size();

		if (aCount > bCount) return -1;
		if (aCount < bCount) return 1;

		int order = a.startBlockId - b.startBlockId;
		if (order == 0) order = a.joinBlockId - b.joinBlockId;
		return order;
	}

	@Override
	public int compare(Object a, Object b) {
		return compareRegions((GeneralIfElse) a, (GeneralIfElse) b);
	}
}
