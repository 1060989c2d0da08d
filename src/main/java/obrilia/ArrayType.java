/*
 * Array type made of an element type and an element count. Its size, equality and hash are all
 * taken from both parts.
 */
package obrilia;

import java.util.Map;

/**
 * An array of count elements of one type. A named array is an array typedef.
 */
public final class ArrayType extends CompositeType {
    private final Type element;
    private final int count;

    public ArrayType(Type element, int count) {
        this.element = element;
        this.count = count;
    }

    public Type getElement() {
        return element;
    }

    public int getCount() {
        return count;
    }

    public int getLength() { return count; }

    public Type getElementType() { return element; }

    /**
     * An array contains a type when its element type contains it.
     */
    protected boolean containsInner(Type other, Map context) {
        return element.contains(other, context);
    }

    @Override
    public Type remap(TypeMapper mapper) {
        // The copy maps only the element type and keeps the count and the name.
        ArrayType copy = new ArrayType(mapper.map(element), count);
        copy.setName(getName());
        return copy;
    }

    @Override
    public int computeSize(Map context) {
        // The size is count times the element size, so 10 elements of size 4 give 40. A count of 0
        // gives 0.
        return count * element.computeSize(context);
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ArrayType)) return false;
        // Equality also requires CompositeType's own equality to hold, and hashCode folds in
        // super.hashCode to match.
        if (!super.equals(other)) return false;

        ArrayType array = (ArrayType) other;
        return count == array.count && element.equals(array.element);
    }

    public int hashCode() {
        return 29 * (29 * super.hashCode() + element.hashCode()) + count;
    }

    public String toString() {
        return "array(" + element + ", " + count + ')';
    }
}
