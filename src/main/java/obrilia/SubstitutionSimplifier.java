package obrilia;

import java.util.Map;
import java.util.Set;

/**
 * SubstitutionSimplifier simplifies expressions by applying
 * substitutions.
 */
public class SubstitutionSimplifier implements Simplifier {

    private final Map/*<Expression2,Expression2>*/ substitutions;
    private final BinaryFolder context;

    /**
     * Creates a simplifier for the given substitutions.
     * @param substitutions expressions which need to get replaced by
     *   another expression
     */
    public SubstitutionSimplifier(Map substitutions) {
        this(substitutions, null);
    }

    /**
     * Creates a simplifier for replacing expressions inside others
     * while additionally applying folding to arithmetic expressions.
     * @param substitutions expressions which need to get replaced by
     *   another
     * @param context a context for folding binary expressions
     */
    public SubstitutionSimplifier(Map substitutions,
        BinaryFolder context)
    {
        // The caller's map is stored and its values are replaced in place with their simplified
        // forms, so the caller sees those too.
        this.substitutions = substitutions;
        for (Map.Entry e : (Set<Map.Entry>) substitutions.entrySet()) {
            Expression2 key = (Expression2) e.getKey();
            Expression2 val = ((Expression2) e.getValue()).simplified();
            this.substitutions.put(key, val);
        }
        this.context = context;
    }

    @Override
    public Expression2 simplify(Expression2 orig) {
        // An empty map returns the very same node without calling replace2.
        if (substitutions.isEmpty()) {
            return orig;
        }
        // context may be null when built with the one-argument constructor.
        return orig.replace2(substitutions, context);
    }

}
