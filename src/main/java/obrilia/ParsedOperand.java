package obrilia;

/**
 * An M68k memory operand split by M68kOptimizer.parseOperand: base register, optional index
 * register and displacement, e.g. "$1c(a6)" or "$0(a0,d6.l)".
 */
public class ParsedOperand {
    final String base;
    /**
     * index is null when the operand has no index register, as with the two-argument constructor.
     */
    final String index;
    final int offset;

    public ParsedOperand(String base, int offset) {
        this(base, null, offset);
    }

    public ParsedOperand(String base, String index, int offset) {
        this.base = base;
        this.index = index;
        this.offset = offset;
    }
}
