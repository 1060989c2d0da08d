/*
 * Abstract Atom subclass with only a protected constructor, extended by the TRASHED and UNDEF
 * expressions.
 */
package obrilia;

public abstract class NullaryExpression extends Atom {
   protected NullaryExpression() {
   }
}
