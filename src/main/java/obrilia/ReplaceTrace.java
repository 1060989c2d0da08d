/*
 * Pairs an expression with the mapping used to replace it, so the watchdog can describe a slow
 * replacement. The output is a header line with the expression's complexity and text, followed by
 * one line per mapping entry.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

class ReplaceTrace
    implements NamedItem2
{

    final Expression2 origin;
    final Map mapping;
    final Expression2 expr;

    ReplaceTrace(Expression2 origin, Expression2 expr, Map mapping)
    {
        this.origin = origin;
        this.expr = expr;
        this.mapping = mapping;
    }

    public String describe()
    {
        StringBuilder result = new StringBuilder();
        result.append("replace complexity=").append(expr.complexity()).append(" ").append(expr).append(" using\n");
        for (Map.Entry e : (Set<Map.Entry>)mapping.entrySet())
        {
            result.append("  ").append(e.getKey()).append(" => ").append(e.getValue()).append("\n");
        }

        return result.toString();
    }
}
