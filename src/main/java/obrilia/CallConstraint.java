package obrilia;

/**
 * CallConstraint - constraint linking a call site to the site of its result.
 */
public class CallConstraint extends Constraint {

  /**
   * The call site whose result this constraint links.
   */
  private final CallSite call;
  /**
   * The site that receives the call's result.
   */
  private final Site result;

  public CallConstraint(boolean global, CallSite call, Site result) {
    super(global);
    this.call = call;
    this.result = result;
  }

  public CallSite getCall() {
    return call;
  }

  public Site getResult() {
    return result;
  }
}
