package obrilia;

/**
 * ConstantTerm - the product term TRUE or FALSE; it sorts below every cube.
 */
public class ConstantTerm extends ProductTerm {

  private final boolean value;

  public ConstantTerm(boolean value) {
    super(false);
    this.value = value;
  }

  public boolean getValue() {
    return this.value;
  }

  /**
   * The row is ignored: TRUE covers every row and FALSE covers none.
   */
  @Override
  public boolean covers(int row) {
    return this.value;
  }

  @Override
  public String toString() {
    return this.value ? "1" : "0";
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) return true;
    // This uses getClass rather than instanceof, so an instance of a subclass never equals a
    // ConstantTerm.
    if(o == null || getClass() != o.getClass()) return false;
    return this.value == ((ConstantTerm) o).value;
  }

  @Override
  public int hashCode() {
    // This matches equals, since equal constants share their value and therefore their hash.
    return this.value ? 1 : 0;
  }

  @Override
  public int compareTo(Object o) {
    // Any term of another class gives -1 without being inspected.
    if(!(o instanceof ConstantTerm)) {
      return -1;
    }
    // false sorts before true
    return Boolean.compare(this.value, ((ConstantTerm) o).value);
  }
}
