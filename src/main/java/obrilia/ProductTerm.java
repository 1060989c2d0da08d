package obrilia;

/**
 * ProductTerm - one term of a sum-of-products cover: a cube or a constant.
 */
public abstract class ProductTerm implements Comparable {

  private final boolean dontCare;

  /**
   * The subclass sets dontCare at construction, and it never changes afterwards.
   */
  protected ProductTerm(boolean dontCare) {
    this.dontCare = dontCare;
  }

  public boolean isDontCare() {
    return this.dontCare;
  }

  // does the term hold for the given truth table row
  public abstract boolean covers(int row);
}
