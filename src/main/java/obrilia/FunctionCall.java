/*
 * Represents a call whose child 0 is the callee and whose remaining children are the arguments.
 * onAdded hands the argument list to the callee's trait. simplifyImpl applies peephole rewrites
 * chosen by the callee's Symbol name; each rewrite builds a new call through makeCall, returns an
 * argument, or returns a constant. isAlwaysTrue and isAlwaysFalse classify calls only by callee
 * name, using fixed name lists plus IA32_PATTERN.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A function call.
 */
public final class FunctionCall extends CompositeExpr {

    /** The prefix all helper function names start with. */
    public static final String PREFIX = "_obrilia_";

    // ia32 port input/output helpers
    private static final Pattern IA32_PATTERN = Pattern.compile("^_holdec_ia32_(in|out)(Array.*)?[BWL]$");

    static final boolean ASSERTIONS_DISABLED = !FunctionCall.class.desiredAssertionStatus();

    public FunctionCall(Collection arguments) {
        super(arguments);
        register();
    }

    public FunctionCall(Expression2 name, Expression2... args) {
        super(listOf(name, args));
        register();
    }

    /**
     * Puts the callee first, then the arguments in their given order, matching the child layout
     * the rest of the class indexes.
     */
    private static List listOf(Expression2 name, Expression2[] args) {
        List all = new ArrayList();
        all.add(name);
        all.addAll(Arrays.asList(args));
        return all;
    }

    public String getKindName() {
        return "F_CALL";
    }

    public void onAdded() {
        List args = new ArrayList();
        // Starts at index 1 so the callee is left out of its own argument list.
        for (int i = 1; i < childCount(); i++)
            args.add(getChild(i));

        getChild(0).addArgsTrait(this, args);
    }

    protected Expression2 simplifyImpl(List children) {
        // Rewrites apply only when the callee is a Symbol; any other callee leaves the call
        // unchanged.
        if (getChild(0) instanceof Symbol) {
            String c0 = ((Symbol) getChild(0)).getName2();
            if (c0.equals("_obrilia_strcpy")) {
                Expression2 dest = getChild(1);
                if (dest instanceof AddNode) {
                    AddNode addNode = (AddNode) dest;
                    if (addNode.getChild(0) instanceof FunctionCall) {
                        FunctionCall fc = (FunctionCall) addNode.getChild(0);
                        if (fc.getChild(0) instanceof Symbol && ((Symbol) fc.getChild(0)).getName2().equals("_obrilia_strlen")) {
                            Expression2 dest2 = fc.getChild(1);
                            // Requires the destination to be an AddNode with exactly two children,
                            // where the second child equals the strlen argument. So
                            // strcpy(strlen(s) + s, src) becomes strcat(s, src).
                            if (dest2.equals(addNode.getChild(1)) && addNode.childCount() == 2) {
                                return makeCall("strcat", dest2, getChild(2));
                            }
                        }
                    }
                }
            } else if (c0.equals("_obrilia_index_of")) {
                Expression2 c2 = getChild(2);
                Expression2 c3 = getChild(3);
                // index_of(str, 0, all ones) is strlen(str)
                if (c2 instanceof IntConst && c3 instanceof IntConst) {
                    IntConst c2v = (IntConst) c2;
                    IntConst c3v = (IntConst) c3;
                    if (c2v.isZero()) {
                        if (c3v.isAllOnes())
                            return makeCall("strlen", getChild(1));
                    }
                }
            } else if (c0.equals("_obrilia_memfill")) {
                // With assertions enabled, a memfill call without exactly four arguments fails
                // here before any rewrite happens.
                if (!ASSERTIONS_DISABLED && childCount() != 5)
                    throw new AssertionError("parameter anders");
                Expression2 c2 = getChild(2);
                // memfill(dst, 0, a, b) becomes memset(dst, 0, a * b), with the count built as an
                // UnsignedMultiply of the last two arguments.
                if (c2.isValue(0)) {
                    return makeCall("memset", getChild(1), c2, new UnsignedMultiply(getChild(3), getChild(4)));
                }
            } else if (c0.equals("_obrilia_memcmp")) {
                // memcmp over a string's length plus terminator is strcmp
                Expression2 c3 = getChild(3);

                Variable2 examp = null;

                // Takes the first of the two compared operands that is a Variable2. The count must
                // equal its source length plus one; for a source of length 3 the count must be 4.
                if (getChild(1) instanceof Variable2)
                    examp = (Variable2) getChild(1);
                else if (getChild(2) instanceof Variable2)
                    examp = (Variable2) getChild(2);

                if (examp != null && c3.isValue(examp.getSource().length() + 1)) {
                    return makeCall("strcmp", getChild(1), getChild(2));
                }
            } else if (c0.equals("_obrilia_strcasecmp")) {
                // comparing an expression with itself yields 0
                if (!ASSERTIONS_DISABLED && childCount() != 3)
                    throw new AssertionError();

                // Both arguments are compared with equals, so two structurally equal expressions
                // fold to 0 even when they are different objects.
                if (getChild(1).equals(getChild(2)))
                    return InstructionEmitter.constant(0L, this);
            } else if (c0.equals("_obrilia_getLowWordL")) {
                if (!ASSERTIONS_DISABLED && childCount() != 2) throw new AssertionError();
                Expression2 c1 = getChild(1);

                // getLowWordL(setLowWordL(x, value)) is value
                if (c1.isNamed("setLowWordL")) {
                    FunctionCall c1f = (FunctionCall) c1;
                    // Returns child 2 of the setLowWordL call, its second argument.
                    return c1f.getChild(2);
                }
            } else if (c0.equals("_obrilia_getLowByteW")) {
                if (!ASSERTIONS_DISABLED && childCount() != 2) throw new AssertionError();
                Expression2 c1 = getChild(1);

                if (c1.isNamed("getLowWordL")) {
                    // getLowByteW(getLowWordL(x)) becomes getLowByteL(x), which uses the inner
                    // call's first argument.
                    return makeCall("getLowByteL", ((FunctionCall) c1).getChild(1));
                }
            } else if (c0.equals("_obrilia_getLowByteL")) {
                if (!ASSERTIONS_DISABLED && childCount() != 2) throw new AssertionError();
                Expression2 c1 = getChild(1);

                // getLowByteL(setLowByteL(x, value)) is value
                if (c1.isNamed("setLowByteL")) {
                    FunctionCall c1f = (FunctionCall) c1;
                    return c1f.getChild(2);
                }
            }
        }
        return this;
    }

    /**
     * Prepends PREFIX, so makeCall("strlen", e) calls "_obrilia_strlen".
     */
    private Expression2 makeCall(String name, Expression2... theExpr) {
        return new FunctionCall(new Symbol(PREFIX + name), theExpr);
    }

    public boolean isAlwaysTrue() {
        if (getChild(0) instanceof Symbol) {
            String name = ((Symbol) getChild(0)).getName2();
            // Returns false for the listed helper names and for any name starting with
            // "_obrilia_ia32_". Every other name, and any callee that is not a Symbol, gives true.
            if (name.equals("_obrilia_memset")
                    || name.startsWith("_obrilia_ia32_")
                    || name.equals("_obrilia_swab32")
                    || name.equals("_obrilia_setLowByteW")
                    || name.equals("_obrilia_setLowByteL")
                    || name.equals("_obrilia_setHighByteW")
                    || name.equals("_obrilia_setHighByteL")
                    || name.equals("_obrilia_setLowWordL")
                    || name.equals("_obrilia_getLowByteW")
                    || name.equals("_obrilia_getLowByteL")
                    || name.equals("_obrilia_getHighByteW")
                    || name.equals("_obrilia_getHighByteL")
                    || name.equals("_obrilia_getLowWordL")
                    || name.equals("_obrilia_getHighWordL")
                    || name.equals("_obrilia_getHighLongQ")
                    || name.equals("_obrilia_getLowLongQ")
                    )
                return false;
        }
        return true;
    }

    public boolean isAlwaysFalse() {
        if (getChild(0) instanceof Symbol) {
            String name = ((Symbol) getChild(0)).getName2();

            // These ia32 names are tested first and return true before the broader "_obrilia_ia32_"
            // prefix check below can return false for them.
            if ("_obrilia_ia32_rdtsc".equals(name)
                    || "_obrilia_ia32_cpuid".equals(name)
                    || "_obrilia_ia32_cmpxchg8b".equals(name)
                    || "_obrilia_ia32_deferredInterrupt".equals(name)
                    || name.startsWith("_obrilia_ia32_checkBounds")
                    || IA32_PATTERN.matcher(name).matches())
                return true;
            else if (name.equals("_obrilia_swab32")
                    || name.equals("_obrilia_memcmp")
                    || name.equals("_obrilia_strlen")
                    || name.equals("_obrilia_index_of")
                    || name.startsWith("_obrilia_ia32_")
                    || name.equals("_obrilia_setLowByteW")
                    || name.equals("_obrilia_setLowByteL")
                    || name.equals("_obrilia_setHighByteW")
                    || name.equals("_obrilia_setHighByteL")
                    || name.equals("_obrilia_setLowWordL")
                    || name.equals("_obrilia_getLowByteW")
                    || name.equals("_obrilia_getLowByteL")
                    || name.equals("_obrilia_getHighByteW")
                    || name.equals("_obrilia_getHighByteL")
                    || name.equals("_obrilia_getLowWordL")
                    || name.equals("_obrilia_getHighWordL")
                    || name.equals("_obrilia_getHighLongQ")
                    || name.equals("_obrilia_getLowLongQ")
                    )
                return false;
        }
        return true;
    }

    /**
     * Whether every argument after the function itself is an {@link Expression}.
     */
    public boolean hasOnlyExpressionArgs() {
        // Starts at index 1 so the callee is not checked; a call with no arguments returns true.
        List children = getChildren();
        for (int i = 1; i < children.size(); i++) {
            Expression2 c = (Expression2) children.get(i);
            if (!(c instanceof Expression))
                return false;
        }
        return true;
    }

    public ChildrenKind getChildrenKind() {
        return ChildrenKind.MIXED;
    }

    public ArityKind arity() {
        return ArityKind.AT_LEAST_ONE;
    }
}
