package obrilia;

/**
 * The decoding context of an address: lines decoded a second time at an overlapping address get
 * a context, printed as "[depth,id]" between the hex address and the index. NONE prints as "".
 */
public final class Context3 {

    public static final Context3 NONE = new Context3(0, 0);

    public static final Context3 DEFAULT_CONTEXT = NONE;

    public final int depth;
    public final int id;

    public Context3(int depth, int id) {
        this.depth = depth;
        this.id = id;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Context3 that = (Context3) o;
        return depth == that.depth && id == that.id;
    }

    public int hashCode() {
        // (1, 2) hashes to 33, as does (0, 33).
        return 31 * depth + id;
    }

    public String toString() {
        // This is an identity check: a separate Context3(0, 0) equals NONE but prints "[0,0]".
        if (this == NONE) {
            return "";
        }
        return "[" + depth + "," + id + "]";
    }
}
