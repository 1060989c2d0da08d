/*
 * Wraps one child and simplifies to a boolean constant chosen by the child's class. The tests run
 * in order and the first match wins: compare expressions, Expression, AND/OR/XOR and function
 * calls give true, and NullaryExpression gives false. A Register child leaves the node unchanged,
 * and any other class throws.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Tests whether an expression is defined.
 */
public final class IsDefined extends CompositeExpr {

    public IsDefined(Collection collection) {
        super(collection);
        register();
    }

    public IsDefined(Expression2 expr) {
        super(expr);
        register();
    }

    public String getKindName() {
        return "ISDEF";
    }

    protected Expression2 simplifyImpl(List children) {
        Expression2 child = getChild(0);

        if (child instanceof CompareExpr)
            return InstructionEmitter.constant(true);

        // Tested before Expression, so a child matching both tests yields false.
        if (child instanceof NullaryExpression)
            return InstructionEmitter.constant(false);

        if (child instanceof Expression)
            return InstructionEmitter.constant(true);

        if (child instanceof Register)
            return this;

        if (child instanceof AndExpr ||
                child instanceof OrExpr ||
                child instanceof XorExpr)
            return InstructionEmitter.constant(true);

        if (child instanceof FunctionCall)
            return InstructionEmitter.constant(true);

        // Any other child class is a hard failure that names the class and the child.
        throw new RuntimeException("Unknown class " + child.getClass() + " for " + child);
    }

    public ChildrenKind getChildrenKind() {
        return ChildrenKind.MIXED;
    }

    public ArityKind arity() {
        return ArityKind.EXACTLY_ONE;
    }
}
