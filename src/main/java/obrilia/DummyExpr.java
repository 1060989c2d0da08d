/*
 * A placeholder atom that registers itself with the shared context when built, prints as fixed
 * text and never matches another atom.
 */
package obrilia;

public final class DummyExpr extends Atom
{

    public DummyExpr()
    {
        register();
    }

    public String getDisplayName()
    {
        return "DUMMY";
    }

    public String getText()
    {
        return "EXP-DUMMY()";
    }

    protected boolean matchesSameKind(Atom other)
    {
        return false;
    }

    public int hashCode()
    {
        return 9187488;
    }

    protected Expression2 copyAtom()
    {
        return new DummyExpr();
    }

}
