/*
 * Checked exception that carries only a message string.
 */
package obrilia;

public class DecompileException extends Exception {
    public DecompileException(String s) {
        super(s);
    }
}
