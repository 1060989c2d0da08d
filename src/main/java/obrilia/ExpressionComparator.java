/*
 * Orders expressions for sorting. A null sorts after a non-null, nodes of different classes sort
 * by class name except that an IntConst always goes last, atoms of one class sort by their printed
 * text, and composites sort by child count and then child by child, recursively.
 */
package obrilia;

import java.util.Comparator;

public class ExpressionComparator
    implements Comparator
{

    public ExpressionComparator()
    {
    }

    public int compareExpressions(Expression2 exp0, Expression2 exp1)
    {
        if (exp0 == null && exp1 == null)
            return 0;
        if (exp0 == null)
            return 1;
        if (exp1 == null)
            return -1;
        int cmp = exp0.getClass().getName().compareTo(exp1.getClass().getName());
        if (cmp != 0)
        {
            // For example, an IntConst compared with an AddNode sorts after it, whatever the class
            // names say.
            if (exp0 instanceof IntConst)
                return 1;
            if (exp1 instanceof IntConst)
                return -1;
            return cmp;
        }
        if (exp0 instanceof Atom)
        {
            Atom atom0 = (Atom)exp0;
            Atom atom1 = (Atom)exp1;
            return atom0.toString().compareTo(atom1.toString());
        }
        if (exp0 instanceof CompositeExpr)
        {
            CompositeExpr comp0 = (CompositeExpr)exp0;
            CompositeExpr comp1 = (CompositeExpr)exp1;
            // Fewer children sort first: a two-operand node precedes a three-operand one of the
            // same class.
            cmp = comp0.childCount() - comp1.childCount();
            if (cmp != 0)
                return cmp;
            for (int i = 0; i < comp0.childCount(); i++)
            {
                cmp = compareExpressions(comp0.getChild(i), comp1.getChild(i));
                if (cmp != 0)
                    return cmp;
            }

            assert comp0.toString().equals(comp1.toString());
            return 0;
        } else
        {
            // A same-class pair that is neither an Atom nor a CompositeExpr cannot be ordered.
            throw new RuntimeException("assertion error");
        }
    }

    public int compare(Object arg0, Object arg1)
    {
        return compareExpressions((Expression2)arg0, (Expression2)arg1);
    }

}
