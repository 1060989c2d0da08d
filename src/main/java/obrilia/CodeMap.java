/*
 * Abstract base that keeps the owning reader and a sorted map of entries for its subclasses, which
 * decide how locations are stored, fetched, counted and described.
 */
package obrilia;

import java.util.SortedMap;

/**
 * CodeMap - abstract code location map.
 */
public abstract class CodeMap {

  // -- Immutables -------------------------------------------------------------------------------
  protected final BinaryReader owner;
  protected final SortedMap entries;

  protected CodeMap(BinaryReader owner, SortedMap entries) {
    this.owner = owner;
    this.entries = entries;
  }

  /**
   * Returns the stored map itself, so callers see and can change the subclass's entries.
   */
  public SortedMap getEntries() {
    return entries;
  }

  public abstract void put(int tempAddress, CodeLocation location);
  public abstract CodeLocation get();
  public abstract int size();

  // -- ToString ---------------------------------------------------------------------------------

  public abstract String describe();

}
