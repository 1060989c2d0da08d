package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cover - a sum of product terms, kept in the order they were added.
 */
public class Cover implements Iterable {

  private final List terms = new ArrayList();

  public void add(ProductTerm term) {
    // There is no duplicate check, so a term added twice is kept twice.
    this.terms.add(term);
  }

  @Override
  public Iterator iterator() {
    return this.terms.iterator();
  }
}
