/*
 * Holds a final integer index and a final address, and is the base class of call sites.
 */
package obrilia;

/**
 * Site - index together with an address.
 */

public class Site extends Reference {
  
  private final int index;
  private final Address variable;

  public Site(int index, Address variable) {
    this.index = index;
    this.variable = variable;
  }

  public int getIndex() {
    return index;
  }

  public Address getAddress() {
    return variable;
  }
}
