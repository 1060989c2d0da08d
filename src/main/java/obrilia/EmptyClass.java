/*
 * Declares a package-private class with no members or behaviour.
 */
package obrilia;

class EmptyClass {
}
