/*
 * Immutable hash key that equals another only when address, index and context all match. The
 * context must be non-null, because equals and hashCode call its methods.
 */
package obrilia;

/**
 * Key of the interned addresses in {@link AddressFactory}: address value, index and context.
 */
final class AddressKey {
    private final long address;
    private final int index;
    private final Context3 context;

    AddressKey(long address, int index, Context3 context) {
        this.address = address;
        this.index = index;
        this.context = context;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final AddressKey that = (AddressKey) o;
        return address == that.address && index == that.index && context.equals(that.context);
    }

    public int hashCode() {
        // Folds the 64-bit address into an int by XOR of its halves: 0x1_0000_0002 gives 2 ^ 1 =
        // 3.
        int result = (int) (address ^ (address >>> 32));
        result = 31 * result + context.hashCode();
        result = 31 * result + index;
        return result;
    }
}
