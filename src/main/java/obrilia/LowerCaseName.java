/*
 * Wraps a name lowercased once in the constructor, so equality, hashing, ordering and printing all
 * use the lowercase form and "L1A" equals "l1a".
 */
package obrilia;

public class LowerCaseName extends NamedItem implements Comparable {
    private final String lowerName;


    public LowerCaseName(String name) {
        this.lowerName = name.toLowerCase();

        // These are assertions only: the lowercased name must not end in "(pc)" and must start
        // with "l", and with assertions off any name is accepted.
        assert !this.lowerName.endsWith("(pc)") : name;

        assert this.lowerName.startsWith("l") : name;
    }


    @Override
    public String toString() {
        return this.lowerName;
    }


    @Override
    public String getName() {
        return this.lowerName;
    }


    @Override
    public int hashCode() {
        return this.lowerName != null ? this.lowerName.hashCode() : 0;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            LowerCaseName that = (LowerCaseName) o;
            return this.lowerName != null ? this.lowerName.equals(that.lowerName) : that.lowerName == null;
        } else {
            return false;
        }
    }


    public int compareName(LowerCaseName other) {
        return this.lowerName.compareTo(other.lowerName);
    }


    @Override
    public int compareTo(Object arg0) {
        // The cast means comparing with anything but a LowerCaseName throws ClassCastException.
        return this.compareName((LowerCaseName) arg0);
    }
}
