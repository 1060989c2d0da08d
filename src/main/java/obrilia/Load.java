/*
 * Memory read with exactly one child, the address. onAdded links that address to the load through
 * Context2. Simplifying either replaces a register reference of known size with the operand from
 * Disassembler, or rewrites a constant address into a load through a 4-byte AddressExpression over
 * a RegisterRef. countOperands treats a non-input load from an argument's address as having no
 * operands.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * A memory load.
 */
public final class Load extends CompositeExpr {

    static final boolean ASSERTIONS_DISABLED = !Load.class.desiredAssertionStatus();

    public Load(Collection list) {
        super(list);
        register();
    }

    public Load(Expression2 expr) {
        super(expr);
        register();
    }

    public String getKindName() {
        return "LOAD";
    }

    public void onAdded() {
        if (!ASSERTIONS_DISABLED && childCount() != 1)
            throw new AssertionError();

        // With assertions enabled, a load that does not have exactly one child fails before the
        // pointer link is made.
        Context2.instance.linkPointer(getChild(0), this);
    }

    protected Expression2 simplifyImpl(List children) {
        if (getChild(0) instanceof RegisterRef) {
            final RegisterRef ref = (RegisterRef) getChild(0);

            final int size = Context2.instance.getRegisterSize(ref);
            // A size of 0 leaves the load unchanged, as does a null operand from createOperand.
            if (size != 0) {
                IntConst value = Disassembler.instance.createOperand(
                        ref.getRegister(), size);

                if (value != null) {
                    return value;
                }
            }
        }

        if (getChild(0) instanceof IntConst) {
            final IntConst child0 = (IntConst) getChild(0);
            // A constant child c becomes Load(AddressExpression(RegisterRef(address of c))); both
            // new nodes get size 4, and the new Load can be simplified again.
            Address address = AddressFactory.createAddress(child0.getLongValue());
            Expression2 regRef = new RegisterRef(address);
            regRef.addSizeTrait2(4);
            Expression2 addrExpr = new AddressExpression(regRef);
            addrExpr.addSizeTrait2(4);
            return new Load(addrExpr);
        }

        return this;
    }

    public boolean isAlwaysTrue() {
        getChild(0);
        return true;
    }

    public int countOperands(boolean inp) {
        // Only when not counting inputs is a load from an Argument's address counted as 0; all
        // other cases use the inherited count.
        if (!inp) {
            if (getChild(0) instanceof AddressExpression) {
                AddressExpression addr = (AddressExpression) getChild(0);
                if (addr.getChild(0) instanceof Argument) {
                    return 0;
                }
            }
        }

        return super.countOperands(inp);
    }

    public ChildrenKind getChildrenKind() {
        return ChildrenKind.CHILDREN_NO_BOOLS;
    }

    public ArityKind arity() {
        return ArityKind.EXACTLY_ONE;
    }
}
