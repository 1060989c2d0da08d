/*
 * Rewrites expressions built on the initial stack pointer into argument or stack-slot expressions.
 * simplify calls rewriteOperand, which folds the constant terms of a sum holding that pointer into
 * one offset, asks expandRegister what the offset names and rebuilds the sum around the result.
 * Subclasses decide through createRegister how an argument slot becomes an expression. A
 * replacement whose size differs from the original throws.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public abstract class RegisterReplacer2 implements Simplifier {
    protected final ProcedureContext target;
    /**
     * Compared with equals against nodes, so any node equal to this fresh InitialStackPointer
     * counts as the initial stack pointer.
     */
    private final InitialStackPointer registerSet = new InitialStackPointer();


    protected RegisterReplacer2(ProcedureContext target) {
        this.target = target;
    }


    @Override
    public Expression2 simplify(Expression2 e) {
        Expression2 replacement = this.rewriteOperand(e);
        if (e != replacement) {
            // The replacement is linked to e first; a size mismatch is then reported with both
            // expressions formatted.
            replacement.setParent(e);
            if (replacement.size != e.size) {
                Formatter wr = new ExpressionWriter(false, true, false);
                throw new RuntimeException("Bad replace of " + wr.format(e) + " with " + wr.format(replacement));
            }
        }

        return replacement;
    }


    private Expression2 rewriteOperand(Expression2 e) {
        this.findOwner(e);
        ReplacementTerm term;
        if (e instanceof AddNode) {
            AddNode add = (AddNode) e;
            // Only a direct child of the sum is found; a pointer nested deeper is left alone.
            if (add.getChildren().contains(this.registerSet)) {
                term = collectTerms(add, this.registerSet);
                // The long offset is cut to int before expansion.
                Expression2 newRegister = this.expandRegister((int) term.offset, add);
                return term.appendTerm(newRegister);
            }
        } else if (e.equals(this.registerSet)) {
            // A bare pointer has offset 0, which lies in the argument range whenever the layout
            // width is positive, so it is returned unchanged.
            Expression2 expanded = this.expandRegister(0, e);
            return expanded != null ? expanded : e;
        }

        return e;
    }


    // offsets past the layout's count select an argument, negative offsets address the stack
    private Expression2 expandRegister(int offset, Expression2 parent) {
        int arguments = this.target.getLayout().width;
        // Offsets inside the layout width name nothing and return null, which leaves the caller's
        // expression as it was.
        if (offset >= 0 && offset < arguments) {
            return null;
        } else if (offset >= arguments) {
            // Divides by the layout width: with width 4, offset 10 gives e = 6 and
            // createRegister(1, 2).
            int e = offset - arguments;
            int argumentSize = this.target.getLayout().width;
            return this.createRegister(e / argumentSize, e % argumentSize);
        } else if (offset < 0) {
            // A negative offset is rebased on the stack size: with stack size 16, offset -4 gives
            // stack pointer + 12, while -20 lands outside and returns null.
            int e = offset + this.target.getStackSize();
            if (e >= 0 && e < this.target.getStackSize()) {
                Expression2 size = InstructionEmitter.createOperand(e, parent);
                size.setParent(parent);
                Expression2 valueExpr = new AddNode(this.target.getStackPointer(), size);
                // Ties the new sum to the parent so it carries the parent's size and passes
                // simplify's size check.
                valueExpr.addEqualTrait(parent);
                return valueExpr;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }



    /**
     * Sums constants, subtracts negated constants, drops every pointer child and keeps other terms
     * in order: children [sp, 8, -(2), x] give offset 6 and terms [x]; a negation of a
     * non-constant stays a term.
     */
    private static ReplacementTerm collectTerms(AddNode add, Expression2 registerSet) {
        long offset = 0L;
        List terms = new ArrayList<>();

        for (Expression2 e : (List<Expression2>) add.getChildren()) {
            if (e instanceof IntConst) {
                offset += ((IntConst) e).getRawLongValue();
            } else if (!e.equals(registerSet)) {
                if (e instanceof NegExpr) {
                    NegExpr neg = (NegExpr) e;
                    if (neg.getChild(0) instanceof IntConst) {
                        offset -= ((IntConst) neg.getChild(0)).getRawLongValue();
                        continue;
                    }

                    terms.add(e);
                } else {
                    terms.add(e);
                }
            }
        }

        return new ReplacementTerm(offset, terms, add);
    }


    /**
     * Returns the size of the enclosing Load, or of a Store's second child when e is its first
     * child, and null otherwise.
     */
    private TypeKind findOwner(Expression2 e) {
        if (e.parent instanceof Expression2) {
            Expression2 pe = (Expression2) e.parent;
            Expression2 target = null;
            if (pe instanceof Load) {
                target = pe;
            } else if (pe instanceof Store) {
                Store store = (Store) pe;
                if (store.getChild(0) == e) {
                    target = store.getChild(1);
                }
            }

            if (target != null) {
                return target.size;
            }
        }

        return null;
    }


    /**
     * registerOffset is the quotient and registerSpecifier the remainder of the rebased offset
     * divided by the layout width.
     */
    protected abstract Expression2 createRegister(int registerOffset, int registerSpecifier);
}
