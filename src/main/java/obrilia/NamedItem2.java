/*
 * Declares a single method that returns a textual description of an item.
 */
package obrilia;

public interface NamedItem2 {
	
	String describe();

}
