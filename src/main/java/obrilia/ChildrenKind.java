/*
 * Child categories returned by a node's getChildrenKind().
 */
package obrilia;

public enum ChildrenKind
{
	CHILDREN_ONLY_BOOLS,
	CHILDREN_NO_BOOLS,
	EITHER_BOOLS_OR_NO_BOOLS,
	MIXED,
}
