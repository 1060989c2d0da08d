/*
 * Declares a package-private interface that has no methods.
 */
package obrilia;

interface EmptyMarker {
}
