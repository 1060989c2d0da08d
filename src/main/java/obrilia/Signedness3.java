/*
 * Three signedness states, printed by toString as lowercase names.
 */
package obrilia;

public enum Signedness3 {

    UNDEF, SIGNED, UNSIGNED;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
