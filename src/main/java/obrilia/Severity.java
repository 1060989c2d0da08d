/*
 * Problem severity levels; the listing paints each with its own colour style.
 */
package obrilia;

public enum Severity {
    INFO,
    WARNING,
    ERROR,
    ;
}
