/*
 * The three kinds a LoopItem can have for leaving its region.
 */
package obrilia;

public enum LoopItemType {
	NORMAL_FLOW_TO_NEXT,
	WITH_BREAK,
	WITH_CONTINUE
}
