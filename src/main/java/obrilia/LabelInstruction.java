/*
 * Statement that only carries the name of a missing item. It holds no expressions, so simplify
 * does nothing and applyTransform always reports no change. Equality, hashing and copy use only
 * the name.
 */
package obrilia;

/**
 * Statement standing for a missing item, identified by its name.
 */
public final class LabelInstruction extends Statement
{

    private final String missingName;


    /** Name of the missing item. */
    public String getMissingName()
    {
        return missingName;
    }

    public String getText() { return missingName; }


    public LabelInstruction(String label)
    {
        super(EffectKind.NORMAL);
        missingName = label;
    }


    public void simplify()
    {
    }


    public boolean applyTransform(Rewriter transformer)
    {
        return false;
    }


    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LabelInstruction that = (LabelInstruction) o;

        if (missingName != null ? !missingName.equals(that.missingName) : that.missingName != null)
            return false;

        return true;
    }


    public int hashCode()
    {
        // The constant 31*11 only offsets the name's hash, so a null name hashes to 341.
        return 31 * 11 + (missingName != null ? missingName.hashCode() : 0);
    }


    public String toString()
    {
        return "Missing " + missingName;
    }


    /**
     * The copy has no block set, because the constructor never sets one.
     */
    public Statement copy()
    {
        return new LabelInstruction(missingName);
    }
}
