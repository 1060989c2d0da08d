/*
 * Holds two addresses, fixed once by the constructor.
 */
package obrilia;

public class LabelPair {
	final Address first, second;
	protected LabelPair(Address first, Address second){
		this.first=first;
		this.second=second;
	}
}
