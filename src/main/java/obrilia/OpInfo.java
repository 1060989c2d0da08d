/*
 * Keeps a static table mapping expression node classes to the name, print symbol and default
 * precedence used when printing. The static initializer fills ops in a fixed order and then
 * indexes it by class into opsByClass. A class registered twice throws AssertionError during class
 * initialization, but only when assertions are enabled for ExpressionPrinter. The precedence
 * numbers follow C's ordering, where a lower value binds tighter: MULT 5 comes before ADD 6, which
 * comes before SHL 7.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The expression printer uses this utility class to determine which operator expressions (+,-,&,&&, etc)
 * are to be printed and of which precedence they are.
 */
final class OpInfo {
    private final Class opClass;
    final String name;
    final String symbol;

    /** The default precedence for all operations with this OpInfo object. */
    final int precedence;

    static final List ops = new ArrayList();
    /**
     * Assigned only after the ops list is complete, so lookups by class see every entry.
     */
    static final Map opsByClass;

    /**
     * The assertion status comes from ExpressionPrinter, not from this class, so the duplicate
     * check follows that class's -ea setting.
     */
    private static final boolean assertionsOff = !ExpressionPrinter.class.desiredAssertionStatus();

    static {
        ops.add(new OpInfo(AddNode.class, "ADD", "+", 6));
        // ADDR and AND share the "&" symbol; only the name and precedence tell them apart.
        ops.add(new OpInfo(AddressExpression.class, "ADDR", "&", 3));
        ops.add(new OpInfo(AndExpression.class, "AND", "&", 10));
        ops.add(new OpInfo(AndExpr.class, "BAND", "&&", 13));
        ops.add(new OpInfo(NotExpr.class, "BNOT", "!", 3));
        ops.add(new OpInfo(OrExpr.class, "BOR", "||", 14));
        ops.add(new OpInfo(CompareExpr.class, "CMP", "", -1));

        ops.add(new OpInfo(SimplifyingBinaryExpr.class, "DIV", "/", 5));
        ops.add(new OpInfo(BinaryOp.class, "MOD", "%", 5));
        ops.add(new OpInfo(AssociativeOp.class, "MULT", "*", 5));

        ops.add(new OpInfo(NegExpr.class, "NEG", "-", 3));
        ops.add(new OpInfo(Not.class, "NOT", "~", 3));
        ops.add(new OpInfo(Or.class, "OR", "|", 12));
        ops.add(new OpInfo(ShiftLeft.class, "SHL", "<<", 7));

        // Signed and unsigned right shifts are both printed as SHR.
        ops.add(new OpInfo(ShiftRightSigned.class, "SHR", ">>", 7));
        // Two classes may share the SHR name, because the duplicate check compares classes, not
        // names.
        ops.add(new OpInfo(UnsignedShiftRight.class, "SHR", ">>", 7));

        ops.add(new OpInfo(Subtract.class, "SUB", "-", 6));
        ops.add(new OpInfo(XorExpression.class, "XOR", "^", 11));


        // These are not printed as ops but as functions:
        ops.add(new OpInfo(AbsExpression.class, "ABS"));
        ops.add(new OpInfo(ScaledExpression.class, "ACCESS_ARR", "", -1));
        ops.add(new OpInfo(ElementAccessExpression.class, "ACCESS_MEM", "", -1));
        ops.add(new OpInfo(MemberAccessExpression.class, "ACCESS_UNION", "", -1));
        ops.add(new OpInfo(FixedPairNode.class, "ADD_POINTER"));
        ops.add(new OpInfo(BitTestExpr.class, "BIT_TEST"));
        ops.add(new OpInfo(FunctionCall.class, "F_CALL"));
        ops.add(new OpInfo(Load.class, "LOAD"));
        ops.add(new OpInfo(Phi.class, "PHI"));
        ops.add(new OpInfo(RotateLeft.class, "ROL"));
        ops.add(new OpInfo(RotateRight.class, "ROR"));

        ops.add(new OpInfo(SignExtend.class, "SIGNED_EXTEND"));

        ops.add(new OpInfo(Store.class, "STORE"));
        ops.add(new OpInfo(UnsignedExtend.class, "UNSIGNED_EXTEND"));

        // Sanity check: each operation class is registered only once.
        opsByClass = new HashMap();
        for (Iterator iter = ops.iterator(); iter.hasNext();) {
            OpInfo op = (OpInfo) iter.next();
            // put returns the entry already stored for the class, which is non-null only for a
            // repeated class.
            Object old = opsByClass.put(op.opClass, op);
            if (!assertionsOff && old != null) {
                throw new AssertionError();
            }
        }
    }

    OpInfo(Class opClass, String name, String symbol, int precedence) {
        this.opClass = opClass;
        this.name = name;
        this.symbol = symbol;
        this.precedence = precedence;
    }

    /**
     * Gives the same empty symbol and -1 precedence that several entries spell out explicitly.
     */
    OpInfo(Class opClass, String name) {
        this.opClass = opClass;
        this.name = name;
        this.symbol = "";
        this.precedence = -1;
    }
}
