/*
 * Declares the single abstract getName that named items must provide.
 */
package obrilia;

public abstract class NamedItem {
    public abstract String getName();
}
