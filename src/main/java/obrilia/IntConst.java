/*
 * Constant leaf wrapping a BitVector, which supplies equality, hashing, the zero/one/all-ones
 * tests and the text form. The constant's declared size in bytes must match the vector's byte
 * size: validate checks this, and addSizeTrait2 calls validate right after setting a size.
 * Replacing or simplifying a constant goes through replaceChildren, which refuses whenever
 * Context2 says the constant needs a replacer.
 */
package obrilia;

import java.util.List;

/**
 * A numeric constant.
 */
public final class IntConst extends Expression {

    private static final boolean SUPPRESS_CHECK = false;
    private String text;
    private boolean flag;
    private final BitVector number;

    @Deprecated
    public IntConst(final long number) {
        // Always throws, so constants are built only from a BitVector.
        throw new RuntimeException("Do not use this constructor anymore. Use Syntax.createNumber()");
    }

    public IntConst(final BitVector number) {
        this.number = number;
        register();
    }

    public long getLongValue() {
        // Parses the decimal text, which always fits in a long.
        return Long.parseLong(number.toDecimalString());
    }

    public long getRawLongValue() {
        // Parses the signed text form, unlike getLongValue, which parses the decimal form.
        return Long.parseLong(number.signedString());
    }

    public BitVector getNumber() {
        return number;
    }

    public BitVector getBits() {
        return number;
    }

    public String getText() {
        // Only zero constants that Context2 reports as null values print as NULL; other zeros
        // print as their signed text.
        if (number.isZero() && Context2.instance.isNullValue(this))
            return "NULL";

        return number.signedString();
    }

    public String getDisplayName() {
        return "INT(" + getLongValue() + ')';
    }

    protected boolean matchesSameKind(Atom other) {
        IntConst that = (IntConst) other;
        return this.number.equals(that.number);
    }

    public int hashCode() {
        return number.hashCode();
    }

    Expression2 replaceChildren(List newChildren) {
        // SUPPRESS_CHECK is a constant false, so the check always runs; a constant that Context2
        // flags for replacement throws instead of being returned.
        if (!SUPPRESS_CHECK)
            if (Context2.instance.requiresReplacement(this))
                throw new RuntimeException("Replace me with a replacer. Do no abuse simplify() for this.");
        return this;
    }

    protected Expression2 copyAtom() {
        return new IntConst(number);
    }

    public Expression2 simplified() {
        // Simplifying goes through replaceChildren, so it is subject to the same replacement check and
        // returns this.
        return replaceChildren((List) null);
    }

    public void validate() {
        super.validate();

        final int sizeBytes = size.getSize();
        final int valueBytes = number.byteSize();

        // For example, a size trait of 4 bytes on a 2-byte value throws here.
        if (sizeBytes != valueBytes) {
            throw new RuntimeException("Primitive size is " + sizeBytes + " bytes while value has " + valueBytes + " bytes");
        }
    }

    public void addSizeTrait2(int size) {
        // Validating right after the size is set means a size that disagrees with the value fails
        // at once.
        super.addSizeTrait2(size);
        validate();
    }

    public void setBoolSize() {
        throw new RuntimeException("Use " + BoolConst.class);
    }

    public boolean isZero() {
        return getNumber().isZero();
    }

    public boolean isOne() {
        return getNumber().isOne();
    }

    public boolean isAllOnes() {
        return getNumber().isAllOnes();
    }
}
