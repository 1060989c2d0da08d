/*
 * Describes the byte, word and long operand widths plus an Unsized marker, each carrying its byte
 * count, alignment, value mask, mnemonic suffix, sign bit and bit width. From these it derives the
 * matching TypeKind and a sign extension of raw slot values.
 */
package obrilia;

/**
 * Size of the operands in different instruction
 */
public enum OperandSize {
    /**
     * Byte keeps a two-byte alignment like Word, so its alignment is larger than its size.
     */
    Byte(1, 2, 0x0FF, ".b", 0x080, 8),
    Word(2, 2, 0x0FFFF, ".w", 0x08000, 16),
    Long(4, 4, 0xFFFFFFFF, ".l", 0x80000000, 32),
    Unsized(0, 0, 0, "", 0, 0);

    private final int alignment;

    private final int size;

    private final int mask;

    private final String suffix;

    private final int signBit;

    private final int bits;

    OperandSize(int size, int alignment, int mask, String suffix, int signBit, int bits) {
        this.size = size;
        this.alignment = alignment;
        this.mask = mask;
        this.suffix = suffix;
        this.signBit = signBit;
        this.bits = bits;
    }

    public int getSize() {
        return this.size;
    }

    public int getAlignment() {
        return this.alignment;
    }

    public int getMask() {
        return this.mask;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public int getSignBit() {
        return this.signBit;
    }

    public int getBits() {
        return this.bits;
    }

    public String hexSize() {
        // Gives the byte count as lowercase hex, for example "4" for Long and "0" for Unsized.
        return Integer.toHexString(getSize());
    }

    /**
     * The expression width of this operand size; Unsized has none.
     */
    public TypeKind getKind() {
        switch (this) {
            case Byte: return TypeKind.Int1;
            case Word: return TypeKind.Int2;
            case Long: return TypeKind.Int4;
            default: return TypeKind.Void;
        }
    }

    /**
     * Correctly interpret the data slot as signed number
     */
    public int signExtend(int i) {
        // When the sign bit is set, all bits above the mask are filled with ones: for Byte, 0x80
        // becomes 0x80 | 0xFFFFFF00 = -128, while 0x7F comes back unchanged. For Long the inverted
        // mask is zero, so nothing is added; for Unsized the sign bit is zero, so the input is
        // returned as given.
        return (this.signBit & i) == 0 ? i : i | (this.mask ^ -1);
    }
}
