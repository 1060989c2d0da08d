package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of an expression tree in the order accept() visits them: each node before its
 * children.
 */
public class ValueList
{
    private final List values = new ArrayList();

    public void add(Expression2 value)
    {
        values.add(value);
    }

    public int size()
    {
        return values.size();
    }

    public Expression2 get(int index)
    {
        // index must be in 0..size()-1; ArrayList throws otherwise.
        return (Expression2) values.get(index);
    }
}
