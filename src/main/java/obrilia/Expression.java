/*
 * Abstract Atom subtype that adds no members of its own.
 */
package obrilia;

public abstract class Expression extends Atom {
}
