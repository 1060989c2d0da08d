/*
 * Assignment rebuilt from another assignment's effect kind, source and destination, plus an extra
 * expression that getExtra and getOperand both return.
 */
package obrilia;

/**
 * An assignment Statement that holds an extra expression.
 */
public class TaggedAssignStatement extends Assignment {
    private final Expression2 extra;

    public TaggedAssignStatement(Assignment s, Expression2 extra) {
        super(s.getType(), s.getSrc(), s.getDest());
        this.extra = extra;
    }

    public Expression2 getExtra() {
        return extra;
    }

    public Expression2 getOperand() { return extra; }
}
