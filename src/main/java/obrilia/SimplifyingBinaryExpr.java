/*
 * Base for two-operand nodes with division-style rewrites, mostly keyed on a constant right
 * operand. Rewritten nodes are built through NodeFactory with this node's runtime class, so a
 * subclass such as SignedDivide keeps its kind. Some rewrites give the new constants their size
 * through addEqualTrait.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public abstract class SimplifyingBinaryExpr extends CompositeExpr
{

    protected SimplifyingBinaryExpr(Collection children)
    {
        super(children);
        register();
    }

    protected SimplifyingBinaryExpr(Expression2 a, Expression2 b)
    {
        super(a, b);
        register();
    }

    protected Expression2 simplifyImpl(List substitutions)
    {
        // Equal operands, such as x op x, collapse to the constant 1.
        if (getChild(0).equals(getChild(1)))
            return InstructionEmitter.intConstFor(1L, this);
        if (getChild(1) instanceof IntConst)
        {
            IntConst child1 = (IntConst)getChild(1);
            // A divisor of one gives back the left operand unchanged.
            if (child1.isOne())
                return getChild(0);
            if (child1.isAllOnes())
            {
                // An all-ones (-1) divisor becomes a NegExpr over the left operand, which keeps that
                // operand's size through the equal trait.
                NegExpr res = new NegExpr(getChild(0));
                res.addEqualTrait(getChild(0));
                return res;
            }
            // (a & -65536) op 0x10000 becomes a op 0x10000, dropping the mask.
            if (child1.isValue(0x10000L) && (getChild(0) instanceof AndExpression))
            {
                AndExpression child0 = (AndExpression)getChild(0);
                if ((child0.getChild(1) instanceof IntConst) && ((IntConst)child0.getChild(1)).isValue(-65536L))
                {
                    Expression2 a = child0.getChild(0);
                    return NodeFactory.INSTANCE.newNode(getClass(), a, child1);
                }
            }
            // For a two-term sum whose first term is itself a node of this family with right
            // operand 0x10000, (q op 0x10000 + a) op 0x10000 becomes a op 0x10000.
            if (child1.isValue(0x10000L) && (getChild(0) instanceof AddNode))
            {
                AddNode child0 = (AddNode)getChild(0);
                if ((child0.childCount() == 2) && (child0.getChild(0) instanceof SimplifyingBinaryExpr))
                {
                    SimplifyingBinaryExpr ch0a = (SimplifyingBinaryExpr)child0.getChild(0);
                    if ((ch0a.getChild(1) instanceof IntConst) && ((IntConst)ch0a.getChild(1)).isValue(0x10000L))
                    {
                        Expression2 a = child0.getChild(1);
                        return NodeFactory.INSTANCE.newNode(getClass(), a, child1);
                    }
                }
            }
            // When the left side is an associative operation whose constant operand is 0x10000,
            // the result narrows the other operand to 2 bytes and widens it back to 4. This node
            // is asserted to be Int4.
            if (child1.isValue(0x10000L) && (getChild(0) instanceof AssociativeOp))
            {
                AssociativeOp child0 = (AssociativeOp)getChild(0);
                if (child0.hasConstantOperand() && child0.getConstantOperand().isValue(0x10000L))
                {
                    NarrowExpr res = new NarrowExpr(child0.getOtherOperand());
                    res.addSizeTrait2(2);
                    assert size == TypeKind.Int4;
                    WidenExpression res1 = new WidenExpression(res);
                    res1.addSizeTrait2(4);
                    return res1;
                }
            }
            // A 1- or 2-byte value widened to 4 bytes and divided by 0x10000 gives the constant 0,
            // sized like the widened value. With assertions disabled, other size pairs fall
            // through to the rules below.
            if (child1.isValue(0x10000L) && (getChild(0) instanceof WidenExpression))
            {
                WidenExpression child0 = (WidenExpression)getChild(0);
                TypeKind sizeA = child0.size;
                TypeKind sizeB = child0.getChild(0).size;
                if ((sizeA == TypeKind.Int4) && ((sizeB == TypeKind.Int2) || (sizeB == TypeKind.Int1)))
                {
                    IntConst res = InstructionEmitter.intConstFor(0L, getChild(0));
                    res.addEqualTrait(getChild(0));
                    return res;
                }
                assert false : sizeA + " " + sizeB + " this=" + this;
            }
        }
        // Nested constants fold: (a op 4) op 8 becomes a op 32, using a signed multiply for
        // SignedDivide. Both levels must be the same class, or the method throws.
        if (((getChild(0) instanceof SimplifyingBinaryExpr)) && ((getChild(1) instanceof IntConst)))
        {
            SimplifyingBinaryExpr child0 = (SimplifyingBinaryExpr)getChild(0);
            IntConst child1 = (IntConst)getChild(1);
            if ((child0.getChild(1) instanceof IntConst))
            {
                Expression2 a = child0.getChild(0);
                IntConst c = (IntConst)child0.getChild(1);
                if (!child0.getClass().equals(getClass()))
                    throw new RuntimeException("Different signess in " + this);
                BitVector nb;
                if ((this instanceof SignedDivide))
                    nb = child1.getNumber().signedMultiply(c.getNumber());
                else
                    nb = child1.getNumber().multiply2(c.getNumber());
                IntConst nc = new IntConst(nb);
                // The product constant takes this node's size.
                nc.addEqualTrait(this);
                return NodeFactory.INSTANCE.newNode(getClass(), a, nc);
            }
        }
        // No rule applied, so the node itself is the result.
        return this;
    }

    public ChildrenKind getChildrenKind()
    {
        return ChildrenKind.CHILDREN_NO_BOOLS;
    }

    public ArityKind arity()
    {
        return ArityKind.EXACTLY_TWO;
    }

}
