/*
 * Declares a single operation that renders an Expression2 as a String.
 */
package obrilia;

public interface Formatter {
  String format(Expression2 exp);
}
