package obrilia;

import java.util.List;

/**
 * Keeps three registers together with the items and occurrence info of their definitions.
 */
class TripleOperands {
	final Register first;
	final Register second;
	final Register third;
	final List firstItems;
	final List secondItems;
	final List thirdItems;
	final StatementExpressionOccurrence firstInfo;
	final StatementExpressionOccurrence secondInfo;
	final StatementExpressionOccurrence thirdInfo;

	/**
	 * Looks up each register's definition twice, once for its items and once for its info.
	 */
	TripleOperands(Register first, Register second, Register third, ValueIndex registers) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.firstItems = registers.getDefinition(first).allReferences();
		this.secondItems = registers.getDefinition(second).allReferences();
		this.thirdItems = registers.getDefinition(third).allReferences();
		this.firstInfo = registers.getDefinition(first).getSingleDefinition();
		this.secondInfo = registers.getDefinition(second).getSingleDefinition();
		this.thirdInfo = registers.getDefinition(third).getSingleDefinition();
	}
}
