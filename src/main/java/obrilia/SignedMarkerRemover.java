package obrilia;

class SignedMarkerRemover implements Simplifier {

  final ExecuteMarkersPass owner;

  SignedMarkerRemover(final ExecuteMarkersPass owner){
    this.owner = owner;
  }

  @Override
  public Element simplify(Element expr) {
    // The marker is dropped and its sign is set on the operand itself, so the operand object is
    // changed in place.
    if (expr instanceof SignedMarker) {
      final Element base = ((SignedMarker) expr).getArg(0);
      base.setSigned();
      return base;
    }

    if (expr instanceof UnsignedMarker) {
      final Element base = ((UnsignedMarker) expr).getArg(0);
      base.setUnsigned();
      return base;
    }

    return expr;
  }
}
