/*
 * Bundles three registers, read as a loop variable's initial, pre-update and post-update values.
 * When constructed, it also takes each register's definition items and occurrence info from the
 * given ValueIndex.
 */
package obrilia;

import java.util.List;

class TripleOperands {
	final Register first;
	final Register second;
	final Register third;
	final List<OccurrenceBase> firstItems;
	final List secondItems;
	final List<OccurrenceBase> thirdItems;
	final StatementExpressionOccurrence firstInfo;
	final StatementExpressionOccurrence secondInfo;
	final StatementExpressionOccurrence thirdInfo;
	/** The names RegionConstructor reads: the loop variable's initial value, its value before and after the update. */
	final Register initialVar;
	final Register beforeUpdateVar;
	final Register afterUpdateVar;

	TripleOperands(Register first, Register second, Register third, ValueIndex registers) {
		this.first = first;
		this.second = second;
		this.third = third;
		// The named fields hold the same three registers as first, second and third, in that
		// order.
		this.initialVar = first;
		this.beforeUpdateVar = second;
		this.afterUpdateVar = third;
		this.firstItems = registers.getDefinition(first).items();
		this.secondItems = registers.getDefinition(second).items();
		this.thirdItems = registers.getDefinition(third).items();
		this.firstInfo = registers.getDefinition(first).info();
		this.secondInfo = registers.getDefinition(second).info();
		this.thirdInfo = registers.getDefinition(third).info();
	}
}
