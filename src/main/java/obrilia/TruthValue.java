package obrilia;

/**
 * TruthValue - truth-table value element.
 */
public enum TruthValue {
  True("1"), // ON-set elements (true output values)
  False("0"), // OFF-set elements (false output values)
  /**
   * Don't-care rows may be covered or not; they are never required in a cover.
   */
  DontMatter(".");  // don't-care values

  private final String symbol;

  TruthValue(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() { return this.symbol; }
}
