/*
 * Orders RecognizedParameter values by offset, then by size. Offsets are compared by subtraction,
 * so offsets 8 and 4 give 4, which places the first after the second.
 */
package obrilia;

import java.util.Comparator;

class KeyComparator implements Comparator {
	final BasicBlock3 owner;

	KeyComparator(BasicBlock3 owner) {
		this.owner = owner;
	}

	public int compareKeys(RecognizedParameter param1, RecognizedParameter param2) {
		int diff = param1.getOffset() - param2.getOffset();
		if (diff != 0) {
			return diff;
		} else {
			return param1.getSize().compareTo(param2.getSize());
		}
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareKeys((RecognizedParameter) lhs, (RecognizedParameter) rhs);
	}
}
