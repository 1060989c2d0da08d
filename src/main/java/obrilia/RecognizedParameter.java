/*
 * Holds an offset and an OperandSize, and equals and hashCode both use these two fields.
 */
package obrilia;

public class RecognizedParameter
{
	public int getOffset() {
		return offset;
	}

	public OperandSize getSize() {
		return size;
	}
	final int offset;
	final OperandSize size;

	public RecognizedParameter(int offset, OperandSize size) {
		this.offset = offset;
		this.size = size;
	}

	/**
	 * Size is compared by reference, so two distinct OperandSize objects never match here, even
	 * when their contents are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RecognizedParameter entry = (RecognizedParameter) o;

		if (offset != entry.offset) return false;
		if (size != entry.size) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Offset 4 with a null size hashes to 31*4+0 = 124.
		int result = offset;
		result = 31 * result + (size != null ? size.hashCode() : 0);
		return result;
	}


	@Override
	public String toString() {
		return "RecognizedParameter{" +
				         "offset=" + offset +
				         ", size=" + size +
				         '}';
	}
}
