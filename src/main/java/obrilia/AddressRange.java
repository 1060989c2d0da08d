/*
 * Holds a user-entered address range as a start and end Address and derives a DataRange from them
 * once in the constructor; equality and hashing use only the two addresses.
 */
package obrilia;

public final class AddressRange extends UserInput {
    private final Address start;
    private final Address end;
    private final DataRange range;

    public AddressRange(String text, Address start, Address end) {
        super(text);
        this.start = start;
        this.end = end;
        assert start.isDefault();
        assert end.isDefault();
        // The DataRange gets the start and the difference end minus start, so start 0x1000 and end
        // 0x1400 give 0x1000 and 0x400.
        range = new DataRange(start.address, end.address - start.address);
    }

    public DataRange getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The text passed to the superclass is not compared, so two ranges typed differently but
        // with equal addresses are equal.
        AddressRange that = (AddressRange) o;

        if (end != null ? !end.equals(that.end) : that.end != null) {
            return false;
        }
        if (start != null ? !start.equals(that.start) : that.start != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = start != null ? start.hashCode() : 0;
        result = 31 * result + (end != null ? end.hashCode() : 0);
        return result;
    }
}
