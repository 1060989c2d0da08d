/*
 * Base of the expression tree, whose nodes record facts about themselves in the shared
 * Context2.instance: primitive size, signedness, equalities with other nodes (with an optional
 * constant offset), argument lists and completion. The size field caches the primitive size
 * locally, so the trait setters can check later calls against it before they report to the
 * context. Subclasses supply simplification, replacement, normalization and a ValueList visitor.
 * The visitor feeds the subexpression and true/false term sets. Static default and pointer widths
 * can be overridden for all nodes through setDefaultSizes.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Expression2
{

    /**
     * Same value the constructor gives uid, so a node that still holds it has not been given
     * another id.
     */
    public static final int SENTINEL = 0x499602d2;

    private static final Logger log = Logger.forClass(Expression2.class);

    /**
     * Starts at the SENTINEL value; the size-mismatch warning in addEqualTrait reports it to tell
     * the two nodes apart.
     */
    public int uid;
    /**
     * Null until one of the size setters fixes it; afterwards those setters only accept the same
     * value, failing or asserting on a different one.
     */
    public TypeKind size;
    /**
     * Captured by register() and handed out by getTraits; it stays null for a node whose
     * constructor never calls register().
     */
    private Context2 traitLog;
    /**
     * Attached at most once through setParent, which asserts it is still null.
     */
    public Object parent;
    protected boolean marked;

    public static final ExpressionComparator COMPARATOR = new ExpressionComparator();
    /**
     * Zero or negative means not set, so getDefaultSize and getPointerSize fall back to their
     * computed widths.
     */
    private static int defaultSize = 0;
    private static int pointerSize = 0;

    public Expression2()
    {
        uid = 0x499602d2;
        parent = null;
    }

    /**
     * Subclass constructors call this so the context tracks the node; the trait methods below
     * write to Context2.instance directly, whether or not this ran.
     */
    protected void register()
    {
        traitLog = Context2.instance;
        Context2.instance.track(this);
    }

    /**
     * Makes the two nodes equal in the context, first copying a known size to the side that lacks
     * one. For example, this Int4 and otherExp unsized leaves both Int4 and then links them. If
     * both are unsized and at least one is exempt from sizing, null equals null and the link still
     * goes ahead.
     */
    public final void addEqualTrait(Expression2 otherExp)
    {
        assert otherExp != this : "Want to add an equal trait with the same expression " + otherExp;
        if (otherExp.size == null && size != null)
            otherExp.size = size;
        if (otherExp.size != null && size == null)
            size = otherExp.size;
        // Both sizes missing is allowed only when one side is a RegisterRef, ScaledExpression or
        // VariableExpression.
        if (otherExp.size == null && size == null && isSizeable(this) && isSizeable(otherExp))
        {
            log.warn("neither " + otherExp.uid + " nor " + uid + " have the primitive size set");
            throw new RuntimeException("addEqualTrait; both sizes are undefined: \n\nexp1=" + this + " " + getClass() + " \n\nexp2=" + otherExp + " " + otherExp.getClass());
        }
        // Enum identity comparison; after the copying above, this fails only when both sizes are
        // set and differ.
        if (otherExp.size != size)
            throw new RuntimeException("addEqualTrait; different primitive sizes: \n\nexp1=" + this + " " + getClass() + "\n  with size " + size + "\nexp2=" + otherExp + " " + otherExp.getClass() + "\n  with size " + otherExp.size);
        else
        {
            Context2.instance.link(this, otherExp);
            return;
        }
    }

    /**
     * Gives the node the one-bit Bit kind and marks it unsigned. A repeat call on a node already
     * sized Bit does nothing.
     */
    public void setBoolSize()
    {
        TypeKind newSize = TypeKind.Bit;
        if (size != null)
        {
            assert size == newSize : "want-to-set-bool already-known-size=" + size + " exp=" + this;
            return;
        } else
        {
            // Must be assigned before setUnsigned runs, because setUnsigned asserts that a size is
            // present and reads its byte count.
            size = newSize;
            Context2.instance.setSize(this, Signedness3.UNDEF, 1);
            setUnsigned();
            return;
        }
    }

    /**
     * Gives the node the Void kind once; a repeat call with Void already set returns without
     * telling the context again.
     */
    public final void setVoidSize()
    {
        TypeKind newSize = TypeKind.Void;
        if (size != null)
        {
            assert size == newSize : "want-to-set-void already-known-size=" + size + " exp=" + this;
            return;
        } else
        {
            size = newSize;
            Context2.instance.setVoid(this);
            return;
        }
    }

    public final void addTrait(Type type)
    {
        Context2.instance.addTrait(this, type);
    }

    // A positive constant term of an addition is split off and passed on as the link's offset.
    public final void addEqualTraitWithoutConstant(Expression2 otherExp)
    {
        long valueOfConst = 0L;
        Expression2 exp2 = otherExp;
        if ((otherExp instanceof AddNode))
        {
            AddNode otherAdd = (AddNode)otherExp;
            for (int i = 0; i < otherAdd.childCount(); i++)
            {
                Expression2 child = otherAdd.getChild(i);
                if ((child instanceof IntConst))
                {
                    IntConst intConst = (IntConst)child;
                    if (intConst.getRawLongValue() > 0L)
                    {
                        valueOfConst = intConst.getRawLongValue();
                        List otherChildren = new ArrayList();
                        for (int j = 0; j < otherAdd.childCount(); j++)
                        {
                            if (i == j)
                                continue;
                            otherChildren.add(otherAdd.getChild(j));
                        }

                        if (otherChildren.size() == 1)
                        {
                            exp2 = (Expression2)otherChildren.get(0);
                        } else
                        if (otherChildren.size() > 1)
                        {
                            AddNode nExp = new AddNode(otherChildren);
                            // The rebuilt sum is a fresh node, so it is registered with the
                            // context before it takes part in the link.
                            Context2.instance.register(nExp);
                            exp2 = nExp;
                        } else
                        {
                            // Reached when the AddNode held only the constant, leaving nothing to
                            // link to.
                            throw new RuntimeException("assertion error");
                        }
                        break;
                    }
                }
            }

        }
        Context2.instance.linkWithOffset(this, exp2, (int)valueOfConst);
    }

    /**
     * Maps a byte count to Int1, Int2, Int4 or Int8 and, on the first call, reports it to the
     * context with undefined signedness. For example, 4 sets Int4. A later call with 4 does
     * nothing, and one with 2 throws IllegalArgumentException.
     */
    public void addSizeTrait2(int newSize)
    {
        assert newSize != -1 : "addSizeTrait(-1) in " + this;
        assert newSize == 1 || newSize == 2 || newSize == 4 || newSize == 8 : "addSizeTrait(exp=" + this + ", size=" + newSize + ")";
        TypeKind mappedSize;
        switch (newSize)
        {
        case 1:
            mappedSize = TypeKind.Int1;
            break;

        case 2:
            mappedSize = TypeKind.Int2;
            break;

        case 4:
            mappedSize = TypeKind.Int4;
            break;

        case 8:
            mappedSize = TypeKind.Int8;
            break;

        default:
            // Counts outside 1, 2, 4 and 8 end here even when assertions are disabled.
            throw new RuntimeException();
        }
        if (size != null)
        {
            if (size != mappedSize)
                throw new IllegalArgumentException("want-to-set-size=" + newSize + " already-known-size=" + size + " exp=" + this);
        } else
        {
            size = mappedSize;
            Context2.instance.setSize(this, Signedness3.UNDEF, newSize);
        }
    }

    /**
     * Re-reports the already known byte count to the context, now marked signed, so a size setter
     * must have run first.
     */
    public void setSigned()
    {
        assert size != null : "Have no size set for signed in " + this;
        assert size.isIntegral();
        Context2.instance.setSize(this, Signedness3.SIGNED, size.getSize());
    }

    /**
     * Like setSigned but unsigned; it also accepts Bit, which is how setBoolSize marks boolean
     * nodes.
     */
    public void setUnsigned()
    {
        assert size != null : "Have no size set for signed in " + this;
        assert size.isIntegral() || size == TypeKind.Bit;
        Context2.instance.setSize(this, Signedness3.UNSIGNED, size.getSize());
    }

    // Other names under which the front ends call the trait setters above.
    public final void setSize(int newSize) { addSizeTrait2(newSize); }
    public final void markSigned() { setSigned(); }
    public final void markUnsigned() { setUnsigned(); }
    public final void markBoolean() { setBoolSize(); }
    public final void setBoolean() { setBoolSize(); }
    public final void associate(Expression2 otherExp) { addEqualTrait(otherExp); }
    public final void setVoid() { setVoidSize(); }
    public final void setAddressSize() { applyDefaultSize(); }
    public final void setOrigin(Expression2 from, String note) { annotate(from, note); }
    public final void canonicalize() { normalize(); }

    /**
     * The context receives a name only when this node is a Symbol; for any other node it receives
     * null.
     */
    public final void addArgsTrait(Expression2 returnValue, List args)
    {
        String name = null;
        if ((this instanceof Symbol))
            name = ((Symbol)this).getName2();
        Context2.instance.addArgs(this, returnValue, args, name);
    }

    public final void markComplete()
    {
        Context2.instance.finish(this);
    }

    /**
     * Each call formats through a fresh ExpressionWriter. ExpressionComparator orders atoms by
     * this text and asserts on it for composites.
     */
    public final String toString()
    {
        return (new ExpressionWriter(false, false, false)).format(this);
    }

    /**
     * Nodes are put into hash sets by collectSubexpressions and the term collectors. With
     * assertions enabled, a node class that reaches them must override this and hashCode, because
     * these base versions fail and name the class.
     */
    public boolean equals(Object o)
    {
        assert false : getClass();
        return false;
    }

    public int hashCode()
    {
        assert false : getClass();
        return 0;
    }

    public abstract Expression2 simplified();

    abstract Expression2 replaceChildren(List list);

    /**
     * Runs replaceImpl inside a watchdog action opened with a limit of 2000 and a ReplaceTrace of
     * this node and the mapping. The finally block ends the action even when replaceImpl throws.
     */
    public final Expression2 replace2(Map mapping, BinaryFolder folder)
    {
        long timer = ActionWatchdog.startAction(2000L, new ReplaceTrace(this, this, mapping));
        try
        {
            return replaceImpl(mapping, folder);
        }
        finally
        {
            ActionWatchdog.endAction(timer);
        }
    }

    protected abstract Expression2 replaceImpl(Map map, BinaryFolder binaryfolder);

    public final boolean hasTrueResult()
    {
        return isAlwaysTrue() || isTrueCondition();
    }

    public final boolean hasFalseResult()
    {
        return isAlwaysFalse() || isFalseCondition();
    }

    public final Set getTrueTerms()
    {
        Set terms = new HashSet();
        collectTrueTerms(terms);
        return terms;
    }

    /**
     * A set holding only the AllExpression marker stands for every term, so nothing is added to
     * it. Otherwise each Load among the subexpressions contributes its first child. An always-true
     * FunctionCall replaces the whole set with the marker and stops the walk, discarding any loads
     * already added.
     */
    public final void collectTrueTerms(Set terms)
    {
        if (terms.size() == 1 && (terms.iterator().next() instanceof AllExpression))
            return;
        Set exprs = new HashSet();
        collectSubexpressions(exprs);
        for (Expression2 expr : (Set<Expression2>)exprs)
        {
            if (expr instanceof FunctionCall && expr.isAlwaysTrue())
            {
                terms.clear();
                terms.add(AllExpression.ALL_INSTANCE);
                break;
            }
            if (expr instanceof Load)
                terms.add(((Load)expr).getChild(0));
        }

    }

    public final Set getFalseTerms()
    {
        Set terms = new HashSet();
        collectFalseTerms(terms);
        return terms;
    }

    /**
     * Mirror of collectTrueTerms: Store nodes contribute their first child, and an always-false
     * FunctionCall collapses the set to the AllExpression marker.
     */
    public final void collectFalseTerms(Set terms)
    {
        if (terms.size() == 1 && (terms.iterator().next() instanceof AllExpression))
            return;
        Set exprs = new HashSet();
        collectSubexpressions(exprs);
        for (Expression2 expr : (Set<Expression2>)exprs)
        {
            assert expr != null;
            if ((expr instanceof FunctionCall) && expr.isAlwaysFalse())
            {
                terms.clear();
                terms.add(AllExpression.ALL_INSTANCE);
                break;
            }
            if ((expr instanceof Store))
                terms.add(((Store)expr).getChild(0));
        }

    }

    public final Set getSubexpressions()
    {
        Set result = new HashSet();
        collectSubexpressions(result);
        return result;
    }

    /**
     * The ValueList visitor gathers nodes through accept, and copying them into the set drops
     * duplicates.
     */
    public final void collectSubexpressions(Set result)
    {
        ValueList valueList = new ValueList();
        accept(valueList);
        for (int i = 0; i < valueList.size(); i++)
            result.add(valueList.get(i));

    }

    public abstract boolean isAlwaysTrue();

    public abstract boolean isAlwaysFalse();

    public abstract boolean isTrueCondition();

    public abstract boolean isFalseCondition();

    public abstract boolean dependsOn(Expression2 expression2);

    public abstract boolean isNormalized();

    public abstract void normalize();

    public abstract void accept(ValueList valuelist);

    public abstract int countOperands(boolean flag);

    /**
     * Defaults to the class's simple name; subclasses such as ExtractExpr return a fixed label
     * instead.
     */
    public String getKindName()
    {
        return getClass().getSimpleName();
    }

    public void onAdded()
    {
    }

    public abstract void validate();

    public abstract Expression2 copy();

    public abstract int complexity();

    /**
     * No-op by default; setOrigin forwards here, so subclasses that keep an origin override it.
     */
    public void annotate(Expression2 from, String note)
    {
    }

    public void checkConsistency()
    {
    }

    /**
     * Only nodes that isSizeable accepts are checked, and only when assertions are enabled.
     */
    public void checkSize()
    {
        if (isSizeable(this))
            assert size != null : "The expression " + this + " has no primitive size but should have one";
    }

    /**
     * Sizes the node from getDefaultSize, while applyDefaultSize (also reached through
     * setAddressSize) uses getPointerSize.
     */
    public void setDefaultSize()
    {
        addSizeTrait2(getDefaultSize());
    }

    public void applyDefaultSize()
    {
        addSizeTrait2(getPointerSize());
    }

    public static int getDefaultSize()
    {
        // A positive value set through setDefaultSizes overrides the default: the width of the
        // linear addresses the front ends build (x86 seg:off operands and m68k addresses are
        // 4-byte linear addresses, whatever the image's operand width).
        if (defaultSize > 0)
            return defaultSize;
        else
            return OperandSize.Long.getSize();
    }

    public static int getPointerSize()
    {
        // Stack and register addresses are as wide as the image's operands (2 bytes in 16-bit
        // code, where the stack pointer is a 16-bit register).
        if (pointerSize > 0)
            return pointerSize;
        else
            return Disassembler.instance.getConfig().getAddressWidth().getSize();
    }

    public final Context2 getTraits()
    {
        return traitLog;
    }

    /**
     * A node joins one parent; with assertions disabled, a second call overwrites the first
     * parent.
     */
    public void setParent(Object user)
    {
        assert parent == null : "Expression " + this + " already has a parent (" + parent + ") and so can't be added to me (" + user + ")";
        parent = user;
    }

    /**
     * RegisterRef, ScaledExpression and VariableExpression nodes return false and so are exempt
     * from the size checks in addEqualTrait and checkSize.
     */
    protected static boolean isSizeable(Expression2 exp)
    {
        return !(exp instanceof RegisterRef) && !(exp instanceof ScaledExpression) && !(exp instanceof VariableExpression);
    }

    /**
     * An IntConst must hold 0 or 1 (asserted). Any node whose kind is not in the accepted list
     * throws, and the message names the user.
     */
    public void checkBoolean(Object user)
    {
        if (this instanceof IntConst)
        {
            IntConst intConst = (IntConst)this;
            assert intConst.isZero() || intConst.isOne();
        }
        if (!(this instanceof NaryExpr) && !(this instanceof CompareExpr) && !(this instanceof NameExp) && !(this instanceof BitTestExpr) && !(this instanceof IsDefined) && !(this instanceof BoolConst) && !(this instanceof NullaryExpression) && !(this instanceof Ternary) && !(this instanceof ExtractExpr) && !(this instanceof FunctionCall) && !(this instanceof Register))
        {
            throw new RuntimeException("The expression '" + this + "' of class " + getClass().getName() + "  is not a boolean. The user is " + user);
        } else
        {
            return;
        }
    }

    public void setMarked()
    {
        marked = true;
    }

    public boolean isMarked()
    {
        return marked;
    }

    /**
     * True only for an IntConst whose raw long value equals the argument; every other node gives
     * false.
     */
    public boolean isValue(long value)
    {
        if ((this instanceof IntConst))
        {
            IntConst u = (IntConst)this;
            return u.getRawLongValue() == value;
        } else
        {
            return false;
        }
    }

    /**
     * Applies only to a FunctionCall whose first child is a Symbol; anything else returns false.
     */
    public boolean isNamed(String name)
    {
        if ((this instanceof FunctionCall))
        {
            FunctionCall u = (FunctionCall)this;
            if ((u.getChild(0) instanceof Symbol))
            {
                Symbol s = (Symbol)u.getChild(0);
                // Only calls to symbols named with the _obrilia_ prefix match.
                return s.getName2().equals("_obrilia_" + name);
            }
        }
        return false;
    }

    protected static void onEqualAdded(Expression2 a, Expression2 b)
    {
    }

    /**
     * Builds a low mask from the width: Int1 gives 255 and Int2 gives 0xffff, and any other width
     * throws. The unsigned case flips it within 32 bits, so Int2 unsigned tests for 0xffff0000.
     * Only the constant's low 32 bits are compared, and nodes that are not IntConst give false.
     */
    protected boolean isMaskedTo(boolean signed, TypeKind bits)
    {
        if ((this instanceof IntConst))
        {
            IntConst u = (IntConst)this;
            long mask;
            switch (bits)
            {
            default:
                throw new RuntimeException();

            case Int1:
                mask = 255L;
                break;

            case Int2:
                mask = 0xffffL;
                break;
            }
            if (!signed)
                mask = 0xffffffffL & ~mask;
            return (u.getRawLongValue() & 0xffffffffL) == mask;
        } else
        {
            return false;
        }
    }

    /**
     * Static state shared by every node; passing zero restores the computed fallbacks.
     */
    public static void setDefaultSizes(int size, int ptr)
    {
        defaultSize = size;
        pointerSize = ptr;
    }

    /**
     * A CompareExpr counts as an equality unless its operator is NOT_EQUAL, and any other node
     * kind returns true.
     */
    public boolean isEquality()
    {
        if ((this instanceof CompareExpr))
        {
            CompareExpr u = (CompareExpr)this;
            return u.getOperator() != CondCode.NOT_EQUAL;
        } else
        {
            return true;
        }
    }

    /**
     * Stops at the first symbol this node depends on; an empty set gives false.
     */
    public boolean dependsOnAny(Set symbols)
    {
        for (Expression2 exp : (Set<Expression2>)symbols)
        {
            if (dependsOn(exp))
                return true;
        }

        return false;
    }

}
