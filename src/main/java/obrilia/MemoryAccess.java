package obrilia;

/**
 * MemoryAccess - access of a variable with its access kind.
 */
public class MemoryAccess extends Reference {

  private final Address variable;
  private final AccessKind value;

  /**
   * Pairs an accessed address with its kind of access; neither changes after construction.
   */
  public MemoryAccess(Address variable, AccessKind value) {
    this.variable = variable;
    this.value = value;
  }

  public Address getVariable() {
    return variable;
  }

  public AccessKind getValue() {
    return value;
  }
}
