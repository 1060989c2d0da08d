/*
 * Replaces a SignedMarker or UnsignedMarker by its first child after marking that child signed or
 * unsigned in place; any other expression comes back unchanged.
 */
package obrilia;

class SignedMarkerRemover implements Simplifier {

  final ExecuteMarkersPass owner;

  SignedMarkerRemover(final ExecuteMarkersPass owner){
    this.owner = owner;
  }

  @Override
  public Expression2 simplify(Expression2 expr) {
    if (expr instanceof SignedMarker) {
      final Expression2 base = ((SignedMarker) expr).getChild(0);
      base.setSigned();
      return base;
    }

    if (expr instanceof UnsignedMarker) {
      final Expression2 base = ((UnsignedMarker) expr).getChild(0);
      base.setUnsigned();
      return base;
    }

    return expr;
  }
}
