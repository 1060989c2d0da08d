/*
 * A Span that also carries a long value fixed at construction.
 */
package obrilia;

public class NamedLongValue extends Span {
  private final long value;

  public NamedLongValue(String name, Style expression, long value) {
    super(name, expression);
    this.value = value;
  }

  public long getValue() {
    return value;
  }
}
