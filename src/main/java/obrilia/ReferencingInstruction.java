/*
 * Statement that wraps one expression, which simplify, applyTransform and setExpr replace in
 * place; equality and hash code depend on that expression alone and ignore the effect kind.
 */
package obrilia;

/**
 * An instruction that directly corresponds to a single expression.
 */
public class ReferencingInstruction extends Statement {
    private Expression2 expr;

    public ReferencingInstruction(EffectKind type, Expression2 expr) {
        super(type);
        this.expr = expr;
    }

    @Override
    public void simplify() {
        expr = expr.simplified();
    }

    @Override
    public boolean applyTransform(Rewriter rewriter) {
        Expression2 oldExpr = this.expr;
        // The rewriter gets true as its second argument, the same flag Assignment passes for its
        // source; change is detected by reference, so a rewriter that returns an equal but new
        // object still reports true.
        this.expr = rewriter.apply(this.expr, true);
        return oldExpr != expr;
    }

    @Override
    public String toString() {
        Formatter formatter = new ExpressionWriter(false, false, false);
        // The label reads AssertStmt whatever the effect kind.
        return "AssertStmt{" + formatter.format(expr) + "}";
    }

    public Expression2 getExpr() {
        return expr;
    }

    /**
     * getCondition and getOperand are aliases of getExpr.
     */
    public Expression2 getCondition() { return expr; }

    public Expression2 getOperand() { return expr; }

    /**
     * The outgoing expression is linked to the incoming one by an equal trait before the field is
     * overwritten, so the current expression must be non-null or the call throws.
     */
    public void setExpr(Expression2 expr) {
        this.expr.addEqualTrait(expr);
        this.expr = expr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferencingInstruction that = (ReferencingInstruction) o;

        if (expr != null ? !expr.equals(that.expr) : that.expr != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (expr != null ? expr.hashCode() : 0);
        return result;
    }
}
