package obrilia;

/**
 * CallSite - site of a call, with the index of the calling block and the callee address.
 */
public class CallSite extends Site {

  private final int callIndex;
  private final Address callee;

  /**
   * The caller's index and address go to Site; callIndex holds the calling block.
   */
  public CallSite(int index, Address variable, int callIndex, Address callee) {
    super(index, variable);
    this.callIndex = callIndex;
    this.callee = callee;
  }

  public int getCallIndex() {
    return callIndex;
  }

  public Address getCallee() {
    return callee;
  }
}
