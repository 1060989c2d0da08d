package obrilia;

import java.io.Serializable;

/**
 * A code address together with an index and a context. Instances are interned by {@link AddressFactory}.
 */
public final class Address extends NamedItem implements Serializable, Comparable {

    /**
     * NONE has index -1, so isDefault() is false for it even though its context is Context3.NONE.
     */
    public static final Address NONE = new Address(0, -1, Context3.NONE);

    /** A list holding only this address stands for all addresses ("*" in the .info file). */
    public static final Address ANY = NONE;
    public static final Address DEFAULT = NONE;

    public final long address;
    /** The address value under its other name. */
    public final long value;
    public final int subIndex;
    public final int index;
    private final Context3 context;
    private String hexAddress;
    private String text;
    private String globalName;

    Address(long address, int index, Context3 context) {
        this.address = address;
        this.value = address;
        this.subIndex = index;
        this.index = index;
        this.context = context;
        initialize();
    }

    /**
     * Strings are computed once; address, index and context are final, so they cannot go stale.
     */
    private void initialize() {
        this.hexAddress = StringUtil2.hex8(address);
        final String a = String.format("%s%s", hexAddress, context);
        text = a + "." + index;
        globalName = "g_0x" + hexAddress;
    }

    /**
     * Context is compared by reference, so only the shared Context3.NONE counts as no context;
     * equals() uses Context3.equals instead.
     */
    public boolean isDefault() {
        return index == 0 && context == Context3.NONE;
    }

    public boolean hasContext() {
        return context != Context3.NONE;
    }

    /**
     * Return the address as a hex string, without any leading 0x.
     */
    public String getHexAddress() {
        return hexAddress;
    }

    /**
     * Returns a descriptive string representing this Address. Format: hex address, context, '.', index.
     */
    public String toString() {
        return text;
    }

    /**
     * Returns the global name for this address, e.g "g_0x1a0ad000".
     */
    @Override
    public String getName() {
        return globalName;
    }

    /**
     * Returns true iff the given object is an address with the same address value, index and context.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Address that = (Address) o;

        if (index != that.index) return false;
        if (address != that.address) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;

        return true;
    }

    /**
     * Returns the hash code of this address, combining address, context and index.
     */
    public int hashCode() {
        // Folds the 64-bit address into an int and uses the same fields as equals().
        int result = (int) (address ^ (address >>> 32));
        result = 31 * result + (context != null ? context.hashCode() : 0);
        result = 31 * result + index;
        return result;
    }

    /**
     * Returns whether this address precedes the given address.
     * 
     * @param other The address to be compared.
     * @return True, iff this address is ordered before the given one.
     */
    public boolean isBefore(Address other) {
        return compareLocation(other) < 0;
    }

    /**
     * Returns whether this address occurs later than the given address.
     * 
     * @param other The address to be compared.
     * @return True, iff this address is ordered after the given one.
     */
    public boolean isAfter(Address other) {
        return compareLocation(other) > 0;
    }

    /**
     * Compares this address to another address by address value first and index second. The context is not taken
     * into account.
     * 
     * @param other The location to be compared to this location.
     * @return Less than zero, zero or greater than zero if this address is before, at or after the other one.
     */
    public int compareLocation(Address other) {
        // Context is ignored, so addresses that differ only in context compare as 0 although
        // equals() is false; compareTo inherits this.
        if (address == other.address) {
            if (index == other.index) {
                return 0;
            } else {
                if (index > other.index) {
                    return 1;
                } else if (index < other.index) {
                    return -1;
                } else {
                    throw new RuntimeException("assertion error");
                }
            }
        }
        if (address > other.address) {
            return 1;
        } else if (address < other.address) {
            return -1;
        } else {
            throw new RuntimeException("assertion error");
        }
    }

    public int getIndex() {
        return index;
    }

    public Context3 getContext() {
        return context;
    }

    /**
     * CODE for an address in no overlapping context, DEFAULT for one with a context.
     */
    public Kind getKind() {
        return hasContext() ? Kind.DEFAULT : Kind.CODE;
    }

    public int getContextDepth() {
        return context.depth;
    }

    /**
     * Returns the interned address with the same address value and index and no context.
     */
    public Address stripContext() {
        if (context == Context3.NONE) {
            return this;
        }
        return AddressFactory.ofAddressIndex(address, index);
    }

    /**
     * The parameter shadows the field; address value and context are kept.
     */
    public Address withIndex(int index) {
        return AddressFactory.ofAddressContext(address, index, context);
    }

    public int compareTo(Object o) {
        return compareLocation((Address) o);
    }

    // Other names of the members above.

    public boolean isConcrete() { return isDefault(); }

    public boolean isValid() { return isDefault(); }

    public boolean isAbsolute() { return isDefault(); }

    public String hexString() { return getHexAddress(); }

    public String toHexString() { return getHexAddress(); }

    public String toHex() { return getHexAddress(); }

    public Address offset(int index) { return withIndex(index); }

    public Context3 getSegment() { return getContext(); }

    public Address getParent() { return stripContext(); }

    public boolean isLabel() { return hasContext(); }

    public Address getOwner() { return stripContext(); }
}
