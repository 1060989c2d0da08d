package obrilia;

/**
 * An immutable integer of a fixed width of 1, 2, 4 or 8 bytes. The bits are kept as an unsigned
 * pattern masked to the width; arithmetic wraps around like the machine does, and whether a value
 * is signed is decided by the operation (signedString, compareBy with a signed CondCode, ...).
 */
public final class BitVector implements Comparable
{
    private final int bytes;
    private final long bits;

    private BitVector(int bytes, long value)
    {
        // Checked only when assertions are enabled.
        assert bytes == 1 || bytes == 2 || bytes == 4 || bytes == 8 : "width " + bytes;
        this.bytes = bytes;
        // Masking here keeps bits above the width zero, which equals, isZero, equalsValue and the
        // unsigned operations rely on.
        this.bits = value & mask(bytes);
    }

    private static long mask(int bytes)
    {
        // Java takes a long shift count mod 64, so 8 bytes needs -1L rather than a shift; 2 bytes
        // gives 0xFFFF.
        return bytes >= 8 ? -1L : (1L << (bytes * 8)) - 1;
    }

    /**
     * A value as wide as the given expression; a boolean-sized expression gives one byte.
     */
    public static BitVector of(Expression2 widthOwner, long value)
    {
        return new BitVector(widthOwner.size.getSize(), value);
    }

    public static BitVector ofWidth(int bytes, long value)
    {
        return new BitVector(bytes, value);
    }

    public static BitVector min(BitVector a, BitVector b)
    {
        // The comparison is always signed, and a tie returns a.
        return a.compareBy(CondCode.SIGNED_LESS_EQUAL, b) ? a : b;
    }

    private BitVector with(long value)
    {
        return new BitVector(bytes, value);
    }

    /**
     * The value read as a signed number of this width, sign-extended to 64 bits.
     */
    private long signed()
    {
        // Example: 0xFF at 1 byte shifts left by 56, then right arithmetically to -1.
        int shift = 64 - bytes * 8;
        return (bits << shift) >> shift;
    }

    public int byteSize()
    {
        return bytes;
    }

    // arithmetic, all wrapping at the width of this value

    public BitVector add(BitVector other)
    {
        return with(bits + other.bits);
    }

    public BitVector subtract2(BitVector other)
    {
        return with(bits - other.bits);
    }

    public BitVector negate()
    {
        return with(-bits);
    }

    public BitVector not()
    {
        return with(~bits);
    }

    public BitVector and(BitVector other)
    {
        return with(bits & other.bits);
    }

    public BitVector or(BitVector other)
    {
        return with(bits | other.bits);
    }

    public BitVector xor(BitVector other)
    {
        return with(bits ^ other.bits);
    }

    /**
     * Unsigned product; the low bits of a product are the same for signed operands.
     */
    public BitVector multiply2(BitVector other)
    {
        return with(bits * other.bits);
    }

    public BitVector signedMultiply(BitVector other)
    {
        return with(signed() * other.signed());
    }

    public BitVector unsignedDivide(BitVector other)
    {
        // A zero divisor throws ArithmeticException, here and in the other divisions and
        // remainders.
        return with(Long.divideUnsigned(bits, other.bits));
    }

    public BitVector unsignedRemainder(BitVector other)
    {
        return with(Long.remainderUnsigned(bits, other.bits));
    }

    public BitVector signedDivide(BitVector other)
    {
        // At 1 byte, -128 / -1 gives 128, which masks back to -128.
        return with(signed() / other.signed());
    }

    public BitVector signedRemainder(BitVector other)
    {
        return with(signed() % other.signed());
    }

    public BitVector shiftLeft(int count)
    {
        // A long shifts by count mod 64, so counts of 64 or more are forced to zero.
        return with(count >= 64 ? 0L : bits << count);
    }

    public BitVector arithmeticShiftRight(int count)
    {
        // Clamped to 63 so a large count fills with the sign bit instead of wrapping mod 64.
        return with(signed() >> Math.min(count, 63));
    }

    public BitVector increment()
    {
        return with(bits + 1);
    }

    public BitVector decrement()
    {
        return with(bits - 1);
    }

    // width changes

    /**
     * Zero-extends to twice the width.
     */
    public BitVector extend()
    {
        // Stops at 8 bytes, where the value stays unchanged.
        return new BitVector(Math.min(bytes * 2, 8), bits);
    }

    /**
     * Zero-extends to the given width in bytes.
     */
    public BitVector extendTo(int newBytes)
    {
        // Bits above the old width are already zero; a smaller newBytes truncates instead.
        return new BitVector(newBytes, bits);
    }

    /**
     * Sign-extends to the given width in bytes.
     */
    public BitVector signExtendTo(int newBytes)
    {
        // Example: 0xFF at 1 byte becomes 0xFFFF at 2 bytes.
        return new BitVector(newBytes, signed());
    }

    /**
     * Keeps the low bytes.
     */
    public BitVector truncate(int newBytes)
    {
        return new BitVector(newBytes, bits);
    }

    // single bits

    public BitVector setBitAt(BitVector index, boolean value)
    {
        // The shift count is taken mod 64, and a bit at or above the width is masked off by with.
        long bit = 1L << index.bits;
        return with(value ? bits | bit : bits & ~bit);
    }

    public boolean testBitAt(BitVector index)
    {
        // Shift binds tighter than &, so this reads (bits >>> index) & 1.
        return (bits >>> index.bits & 1L) != 0;
    }

    // tests

    public boolean isZero()
    {
        return bits == 0;
    }

    public boolean isOne()
    {
        return bits == 1;
    }

    public boolean isAllOnes()
    {
        return bits == mask(bytes);
    }

    /**
     * Same value, whatever the widths.
     */
    public boolean equalsValue(BitVector other)
    {
        // Equal across widths only when the patterns match: 5 matches 5, but 0xFF at 1 byte does
        // not match 0xFFFF.
        return bits == other.bits;
    }

    /**
     * True when "this cc other" holds; the CondCode gives the signedness of the comparison.
     */
    public boolean compareBy(CondCode cc, BitVector other)
    {
        switch (cc)
        {
        case EQUAL:
            return bits == other.bits;
        case NOT_EQUAL:
            return bits != other.bits;
        case SIGNED_LESS:
            return signed() < other.signed();
        case SIGNED_LESS_EQUAL:
            return signed() <= other.signed();
        case SIGNED_MORE:
            return signed() > other.signed();
        case SIGNED_MORE_EQUAL:
            return signed() >= other.signed();
        case UNSIGNED_LESS:
            return Long.compareUnsigned(bits, other.bits) < 0;
        case UNSIGNED_LESS_EQUAL:
            return Long.compareUnsigned(bits, other.bits) <= 0;
        case UNSIGNED_MORE:
            return Long.compareUnsigned(bits, other.bits) > 0;
        case UNSIGNED_MORE_EQUAL:
            return Long.compareUnsigned(bits, other.bits) >= 0;
        default:
            throw new RuntimeException("assertion error");
        }
    }

    public boolean compareWithFlags(ComparisonOp op, Signedness3 sign, BitVector other)
    {
        return compareBy(CondCode.of(op, sign), other);
    }

    // text

    public String signedString()
    {
        return Long.toString(signed());
    }

    /**
     * The value as a decimal number that a long holds: unsigned below 8 bytes, and the 64 bits as a
     * long at 8 bytes.
     */
    public String toDecimalString()
    {
        // At 8 bytes a set top bit prints negative, e.g. all ones prints -1.
        return bytes == 8 ? Long.toString(bits) : Long.toUnsignedString(bits);
    }

    public String toString()
    {
        return toDecimalString();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof BitVector))
            return false;
        BitVector other = (BitVector) o;
        // Width counts here: 5 at 1 byte does not equal 5 at 2 bytes.
        return bytes == other.bytes && bits == other.bits;
    }

    public int hashCode()
    {
        return Long.hashCode(bits) * 31 + bytes;
    }

    /**
     * Orders by unsigned value, then by width.
     */
    public int compareTo(Object o)
    {
        BitVector other = (BitVector) o;
        int result = Long.compareUnsigned(bits, other.bits);
        // Breaking ties by width keeps the order consistent with equals.
        return result != 0 ? result : Integer.compare(bytes, other.bytes);
    }
}
