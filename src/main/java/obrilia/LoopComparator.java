/*
 * Orders loops by type rank (highest first), then by smaller chain, then by lower first block id.
 * Head- and tail-controlled loops rank highest and infinite loops lowest, and an unlisted type
 * throws.
 */
package obrilia;

import java.util.Comparator;

class LoopComparator implements Comparator {

	public int compareLoops(GeneralLoop a, GeneralLoop b) {
		LoopType aType = a.getLoopType();
		LoopType bType = b.getLoopType();

		int aRank = kindRank(aType);
		int bRank = kindRank(bType);
		if (aRank > bRank) return -1;
		if (aRank < bRank) return 1;

		if (a.chain.size() < b.chain.size()) return -1;
		if (a.chain.size() > b.chain.size()) return 1;

		// First blocks 7 and 3 give 4, so the loop starting at block 3 sorts first.
		return a.chain.first() - b.chain.first();
	}

	private int kindRank(LoopType code) {
		switch (code) {
			case InfiniteLoop:
				return -1;
			case JumpsInChain:
				return 0;
			case MultipleEntryBlocks:
				return 1;
			case MultipleExitTargetsInOneBlock:
				return 2;
			case MultipleExitTargets:
				return 3;
			case Linear:
				return 4;
			case HeadControlled:
			case TailControlled:
				return 5;
				
			default:
				throw new RuntimeException();
		}
	}

	@Override
	public int compare(Object a, Object b) {
		return compareLoops((GeneralLoop) a, (GeneralLoop) b);
	}
}
