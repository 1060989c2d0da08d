/*
 * Empty package-private class with no members or behavior.
 */
package obrilia;

class Placeholder {
}
