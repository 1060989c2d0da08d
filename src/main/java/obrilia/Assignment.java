package obrilia;

import javax.annotation.Nullable;

/**
 * An assignment instruction sets the value of one variable to an expression involving
 * other variables.
 */
public class Assignment extends Statement {
    private Expression2 src;

    /**
     * The destination is only set if the calculated result (RHS) is used somewhere.
     * If the RHS is an invocation, it may happen that the result is not used at all.
     * Thus the destination may be null.
     */
    private Register dest;

    /**
     * A source or destination that already has a parent is replaced by its copy() before this
     * assignment becomes its parent. Source and destination are linked by an equal trait.
     */
    public Assignment(EffectKind type, Expression2 src, @Nullable Register dest) {
        super(type);
        Expression2 ownSrc = src.parent != null ? src.copy() : src;
        Register ownDest = dest != null && dest.parent != null ? (Register) dest.copy() : dest;
        this.src = ownSrc;
        this.dest = ownDest;
        ownSrc.setParent(this);
        if (dest != null) {
            ownDest.setParent(this);
            ownSrc.addEqualTrait(ownDest);
        }
        validate();
    }

    @Override
    public void simplify() {
        src = src.simplified();
        validate();
    }

    /**
     * A null destination is allowed only when the source's hasFalseResult() is true. The PHI
     * effect kind must match a Phi source exactly.
     */
    private void validate() {
        if (dest == null && !src.hasFalseResult()) {
            throw new RuntimeException("The assignment " + this + " is not useful since the ignored RHS contains no side effects.");
        }
        boolean typeLhs = this.getSrc() instanceof Phi;
        boolean typeRhs = this.getType() == EffectKind.PHI;
        assert typeLhs == typeRhs : typeLhs + " vs " + typeRhs + " for " + this;
        assert !(src instanceof StoreUnknown);
    }

    public Expression2 getSrc() {
        return src;
    }

    @Nullable
    public Register getDest() {
        return dest;
    }

    public void setSrc(Expression2 src) {
        this.src = src;
        if (dest != null) {
            src.addEqualTrait(dest);
        }
        validate();
    }

    public void setDest(@Nullable Register dest) {
        this.dest = dest;
        validate();
    }

    public Expression2 getValue() { return getSrc(); }

    public Expression2 getRhs() { return getSrc(); }

    public Expression2 getSource() { return getSrc(); }

    public void setValue(Expression2 src) { setSrc(src); }

    @Nullable
    public Register getTarget() { return getDest(); }

    @Nullable
    public Register getRegister() { return getDest(); }

    @Nullable
    public Register getDefinedRegister() { return getDest(); }

    public void setTarget(@Nullable Register dest) { setDest(dest); }

    public void setRegister(@Nullable Register dest) { setDest(dest); }

    @Nullable
    public Register getLhs() { return getDest(); }

    public void setLhs(@Nullable Register dest) { setDest(dest); }

    @Override
    public boolean applyTransform(Rewriter rewriter) {
        Expression2 oldSrc = this.src;
        Register oldDest = this.dest;

        this.src = rewriter.apply(this.src, true);
        if (this.dest != null) {
            Expression2 newDest = rewriter.apply(this.dest, false);
            // A rewriter returning an EmptyMarker drops the destination. Any other non-register
            // result throws.
            if (newDest instanceof EmptyMarker) {
                this.dest = null;
            } else if (newDest instanceof Register) {
                this.dest = (Register) newDest;
            } else {
                throw new RuntimeException("newDest is not a RegisterExp: old src=" + oldSrc + " old dest=" + oldDest + " new src=" + src + " new dest=" + newDest + " replacer =" + rewriter);
            }
        }
        // Change detection uses identity, not equals.
        return (oldSrc != this.src || oldDest != this.dest);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Assignment that = (Assignment) o;

        if (dest != null ? !dest.equals(that.dest) : that.dest != null) return false;
        if (src != null ? !src.equals(that.src) : that.src != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (src != null ? src.hashCode() : 0);
        result = 31 * result + (dest != null ? dest.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        Formatter formatter = new ExpressionWriter(false, false, false);
        if (dest != null) {
            return formatter.format(dest) + " = " + formatter.format(src);
        }
        return "(void) " + formatter.format(src);
    }

    @Override
    public Statement copy() {
        // Both parts are copied with copy() and the effect kind is kept.
        Register dest = this.dest != null ? (Register) this.dest.copy() : null;
        return new Assignment(type, src.copy(), dest);
    }

    @Override
    public boolean isBranch() {
        return getType() == EffectKind.PHI;
    }
}
