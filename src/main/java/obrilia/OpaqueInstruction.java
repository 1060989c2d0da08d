/*
 * Statement with two integer operands and a negation flag, none of them expressions, so simplify
 * and applyTransform never change anything. equals, hashCode and copy all use the three fields.
 */
package obrilia;

/**
 * Test statement over two operands with a negation flag.
 */
public class OpaqueInstruction extends Statement
{

    private final int leftOperand;
    private final int rightOperand;
    private final boolean negated;


    public OpaqueInstruction(int leftOperand, int rightOperand, boolean negated)
    {
        super(EffectKind.NORMAL);
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.negated = negated;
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

        final OpaqueInstruction that = (OpaqueInstruction) o;

        if (leftOperand != that.leftOperand) return false;
        if (rightOperand != that.rightOperand) return false;
        if (negated != that.negated) return false;

        return true;
    }


    public int hashCode()
    {
        int result = 0;
        result = 31 * result + leftOperand;
        result = 31 * result + rightOperand;
        // Worked hash: operands 2 and 5 with the flag set give 31*(31*0+2)+5 = 67, then 31*67+1 =
        // 2078.
        result = 31 * result + (negated ? 1 : 0);
        return result;
    }


    public String toString()
    {
        // The flag prints as true or false, for example "Test 2, 5, true".
        return "Test " + leftOperand + ", " + rightOperand + ", " + isNegated();
    }


    /**
     * The copy starts without a block.
     */
    public Statement copy()
    {
        return new OpaqueInstruction(leftOperand, rightOperand, negated);
    }


    public boolean isNegated()
    {
        return negated;
    }


    public int getLeftOperand()
    {
        return leftOperand;
    }


    public int getRightOperand()
    {
        return rightOperand;
    }
}
