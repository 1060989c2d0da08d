/*
 * Package-private class with no fields or methods.
 */
package obrilia;

class Placeholder4 {
}
