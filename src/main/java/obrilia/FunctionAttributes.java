/*
 * Holds the attributes parsed from a function's trailing attribute block.
 */
package obrilia;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Attributes of a function.
 */
class FunctionAttributes {
	public int calleePops;
	public final SortedMap registerMap;
	public boolean fixed;
	
	public FunctionAttributes() {
		registerMap = new TreeMap();   
	}
}
