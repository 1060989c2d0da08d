/*
 * Image offset and width of one relocated value, used as a map key. Equality needs both the offset
 * and the width to match, so a Word and a Long at the same offset are different keys. Ordering is
 * by offset and then by width.
 */
package obrilia;

/**
 * Image offset of a relocated value and its width; ordered by offset.
 */
public final class RelocationTarget implements Comparable {

  private final int offset;
  private final OperandSize size;

  public RelocationTarget(int offset, OperandSize size) {
    this.offset = offset;
    this.size = size;
  }

  public int getOffset() {
    return offset;
  }

  public OperandSize getSize() {
    return size;
  }

  @Override
  public int compareTo(Object o) {
    RelocationTarget other = (RelocationTarget) o;
    // Offsets are compared as unsigned 32-bit values, so 0x80000000 sorts after 0x7fffffff even
    // though the int is negative.
    int c = Long.compare(offset & 0xffffffffL, other.offset & 0xffffffffL);
    return c != 0 ? c : size.compareTo(other.size);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RelocationTarget)) return false;
    RelocationTarget other = (RelocationTarget) o;
    return offset == other.offset && size == other.size;
  }

  @Override
  public int hashCode() {
    return offset * 31 + size.hashCode();
  }

  @Override
  public String toString() {
    return String.format("0x%08x%s", offset, size.getSuffix());
  }
}
