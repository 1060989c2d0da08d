package obrilia;

/**
 * Base of the M68k line rules, the twin of BaseRule: labels are written as $<address>(loc).
 */
public abstract class LinePattern extends PatternPreprocessor {
    protected LinePattern(String pattern) {
        super(pattern);
    }

    protected LinePattern(String pattern, int lineOffset) {
        super(pattern, lineOffset);
    }

    @Override
    protected String formatAddress(Address label) {
        // The form the M68k parser reads as a local target, e.g. $00001000.1(loc).
        return "$" + label + "(loc)";
    }
}
