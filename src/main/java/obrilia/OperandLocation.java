package obrilia;

/**
 * An address named by an operand of an asm line, with the kind of access the line makes to it.
 */
public class OperandLocation {

  /**
   * Both fields are set once. No equals is defined, so two locations compare by identity.
   */
  private final Address variable;
  private final AccessKind accessKind;

  public OperandLocation(Address variable, AccessKind accessKind) {
    this.variable = variable;
    this.accessKind = accessKind;
  }

  public Address getVariable() {
    return variable;
  }

  public AccessKind getAccessKind() {
    return accessKind;
  }
}
