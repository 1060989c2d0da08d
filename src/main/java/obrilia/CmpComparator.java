/*
 * Orders comparison terms so that terms on the same variable, and then on the same bound, sit next
 * to each other. It compares by variable index first, then by the bound, then by a fixed operator
 * rank.
 */
package obrilia;

import java.util.Comparator;

final class CmpComparator implements Comparator {
	
	public int compareCmp(CmpTerm a, CmpTerm b) {
		
		// First compare the variable..
		int result = a.getVariable().compareIndex(b.getVariable());
		if (result != 0) {
			return result;
		}
		
		// Bounds are compared with the unsigned condition codes, whatever sign the terms
		// themselves carry.
		if (a.getValue().compareBy(CondCode.UNSIGNED_LESS, b.getValue())) {
			return -1;
		}
		if (a.getValue().compareBy(CondCode.UNSIGNED_MORE, b.getValue())) {
			return 1;
		}
		
		// ..then by the operator..
		int la = rank(a.getOperator());
		int lb = rank(b.getOperator());
		
		if (la < lb) {
			return -1;
		}
		else if (la > lb) {
			return 1;
		}
		return 0;
	}

	/**
	 * The rank order is LESS, LESS_EQUAL, EQUAL, NOT_EQUAL, MORE, MORE_EQUAL, numbered 0 to 5. Any
	 * other operator throws.
	 */
	private int rank(ComparisonOp operator) {

		if (operator == ComparisonOp.LESS) {
			return 0;
		}
		else if (operator == ComparisonOp.LESS_EQUAL) {
			return 1;
		}
		else if (operator == ComparisonOp.EQUAL) {
			return 2;
		}
		else if (operator == ComparisonOp.NOT_EQUAL) {
			return 3;
		}
		else if (operator == ComparisonOp.MORE) {
			return 4;
		}
		else if (operator == ComparisonOp.MORE_EQUAL) {
			return 5;
		}
		else {
			throw new RuntimeException();
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareCmp((CmpTerm) o1, (CmpTerm) o2);
	}

}
