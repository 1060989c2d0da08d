/*
 * Pairs a C type spelling with the short code that normalize substitutes for it.
 */
package obrilia;

final class TypeAlias {
  final String cName;
  final String code;

  TypeAlias(final String cName, final String code) {
    this.cName = cName;
    this.code = code;
  }
}
