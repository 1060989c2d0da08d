package obrilia;

/**
 * CodeLocation - abstract location in code, given by address, kind, index and offset.
 */
public abstract class CodeLocation {

  public int address;

  /**
   * -1 marks "no index"; describe uses it with the default kind to pick the short format.
   */
  public int index = -1;
  public int offset;
  public Kind kind;

  // -- Abstract methods -------------------------------------------------------------------------
  protected abstract String describeDetail();
  public abstract void resolve();

  public void reset() {
    // Resets the index to 0, not -1, so a reset location prints in the long format.
    this.index = 0;
    this.kind = Kind.DEFAULT;
  }

  public String describe() {
    // describe location and details
    String detail = describeDetail();
    String result;
    // Prints e.g. "0x00001000+4 detail" when there is no index and the kind is the default.
    if(index == -1 && kind == Kind.DEFAULT) {
      result = String.format("0x%08x+%d %s", address, offset, detail);
    } else {
      result = String.format("0x%08x%s.%d+%d %s", address, kind, index, offset, detail);
    }
    return result;
  }

}
