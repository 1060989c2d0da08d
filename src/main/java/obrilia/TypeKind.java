package obrilia;

/**
 * Primitive width of an expression node: a one-bit boolean, an integer of 1, 2, 4 or 8 bytes, or
 * no value at all.
 */
public enum TypeKind
{
    Bit(1),
    Int1(1),
    Int2(2),
    Int4(4),
    Int8(8),
    /**
     * Void has width 0.
     */
    Void(0);

    private final int bytes;

    TypeKind(int bytes)
    {
        this.bytes = bytes;
    }

    /**
     * Width in bytes; a Bit takes one byte.
     */
    public int getSize()
    {
        return bytes;
    }

    // Other names for the byte width.
    public int getBytes() { return bytes; }
    public int getWidth() { return bytes; }

    public int getBits()
    {
        // Bit is 1 bit, not 8. The others are bytes times 8, so Int4 gives 32.
        return this == Bit ? 1 : bytes * 8;
    }

    public boolean isIntegral()
    {
        // Bit and Void are not integral.
        return this == Int1 || this == Int2 || this == Int4 || this == Int8;
    }
}
