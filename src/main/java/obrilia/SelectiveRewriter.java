package obrilia;

/**
 * Applies a Simplifier to the expressions of statements. The sources are always rewritten; the
 * destinations only when alsoDest is set, and phi statements only when alsoPhis is set.
 */
public class SelectiveRewriter extends StatementVisitor implements Rewriter {

    private final boolean alsoDest;
    private final boolean alsoPhis;
    private final Simplifier simplifier;

    public SelectiveRewriter(boolean alsoDest, boolean alsoPhis, Simplifier simplifier) {
        this.alsoDest = alsoDest;
        this.alsoPhis = alsoPhis;
        this.simplifier = simplifier;
    }

    @Override
    public Expression2 apply(Expression2 e, boolean isRhs) {
        // When isRhs is false, the expression is a destination and stays unchanged unless alsoDest
        // is set.
        if (!isRhs && !alsoDest) {
            return e;
        }
        return simplifier.simplify(e);
    }

    @Override
    public void visitStatement(ChangeTracker tracker, Statement statement) {
        // A phi is skipped as a whole, so neither its sources nor its destinations change.
        if (statement.getType() == EffectKind.PHI && !alsoPhis) {
            return;
        }
        // The tracker is marked only when the transform reports a change.
        if (statement.applyTransform(this)) {
            tracker.markModified();
        }
    }

    @Override
    public String toString() {
        return "SelectiveRewriter(" + simplifier + ")";
    }
}
