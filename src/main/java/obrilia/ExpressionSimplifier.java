package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ExpressionSimplifier tries to establish a (common) relation between all
 * types of given struct, array, pointer and add nodes to
 * a (possibly multi dimensional) array or struct access expression.
 * <p>
 * Note that all addressing operations are resolved to pointer arithmetic -
 * the ExpressionSimplifier turns them back to high level operations.
 * <br>e.g. *(registerHoldingAnArrayBase + 4 * registerHoldingAnIntegerOffset)
 * becomes registerHoldingAnArrayBase[registerHoldingAnInteger] .
 */
public final class ExpressionSimplifier implements Simplifier {

    private static final Logger LOG
        = Logger.forClass(ExpressionSimplifier.class);

    private final Map/*<Expression2,Type>*/ typeMap
        = Context2.instance.getTypeMap();

    @Override
    public Expression2 simplify(Expression2 node) {
        // Kept so that any rewritten result can record equality with the input node.
        Expression2 orig = node;

        // The return values are discarded here; rewriteAccess and needsRewrite query the same
        // types again.
        Context2.instance.getObservedType(node);
        Context2.instance.getSoughtType(node);

        if (node instanceof AddNode) {
            Expression2 offset = null;
            List others = new ArrayList();

            AddNode add = (AddNode) node;
            for (int i = 0; i < add.childCount(); i++) {
                Expression2 child = add.getChild(i);
                // At most one summand may need rewriting; the assertion rejects two pointer-like
                // operands in one addition.
                if (needsRewrite(child)) {
                    assert offset == null : "Multiple compounds "
                        + offset + " and " + child;
                    offset = child;
                } else {
                    others.add(child);
                }
            }

            if (offset != null) {
                Expression2 base = offset;

                // The remaining summands form the offset; the simplified sum carries equality traits
                // of both the original sum and the node.
                AddNode rest = new AddNode(others);
                rest.addEqualTrait(add);
                Expression2 restOffset = rest.simplified();
                restOffset.addEqualTrait(node);

                node = rewriteAccess(base, restOffset);
                // Only when the remaining offset is literally zero may the rewrite return the base
                // unchanged; otherwise a changed node is expected.
                if (restOffset instanceof IntConst
                    && ((IntConst) restOffset).getLongValue() == 0)
                {
                    /* The result has the right form. */
                } else {
                    assert !node.equals(base);
                }
            }
        } else {
            if (needsRewrite(node)) {
                // A bare pointer-like node is treated as base plus a zero offset sized with the
                // default size.
                Expression2 restOffset = new IntConst(0);
                restOffset.applyDefaultSize();
                node = rewriteAccess(node, restOffset);
            }
        }

        // Reference comparison: only a newly built node gets the equal trait, so an unchanged node
        // is never marked equal to itself.
        if (node != orig) {
            /* A simplification has been done. */
            node.addEqualTrait(orig);
        }

        return node;
    }

    /**
     * Tries to rewrite the given memory access to an array or struct access
     * if possible.
     * @param base a base node of the access
     * @param offset an offset to the <code>base</code>
     * @return a simplified expression
     */
    private Expression2 rewriteAccess(
        Expression2 base, Expression2 offset)
    {
        Type observedType = Context2.instance.getObservedType(base).resolve(typeMap);
        Type sought = Context2.instance.getSoughtType(base);

        Expression2 result = rewriteAddress(
            base, offset, observedType, sought, 0);

        return result;
    }

    /**
     * Tries to rewrite the given memory access to an array or struct access
     * if possible.
     * <p>
     * Note that the method is applied recursively.
     * </p>
     * @param base a base node of the access
     * @param offset an offset to the <code>base</code>
     * @return a simplified expression
     */
    private Expression2 rewriteAddress(Expression2 base,
        Expression2 offset, Type observedType, Type sought,
        int arrayDepth)
    {
        // Each pointer level unwrapped increments arrayDepth, which later decides whether an
        // integer target is indexed; sought is unwrapped in step when it is also a pointer.
        if (observedType instanceof PointerType) {
            PointerType pointer = (PointerType) observedType;
            /* Unwrap the pointer. */
            if (sought instanceof PointerType) {
                PointerType soughtPointer = (PointerType) sought;
                return rewriteAddress(base, offset,
                    pointer.getInner(), soughtPointer.getInner(),
                    arrayDepth + 1);
            } else if (sought instanceof UnionType2) {
                UnionType2 union = (UnionType2) sought;
                return rewriteAddress(base, offset, pointer.getInner(),
                    union, arrayDepth + 1);
            } else {
                return rewriteAddress(base, offset, pointer.getInner(),
                    sought, arrayDepth + 1);
            }
        } else {
            if (observedType instanceof MethodSignature) {
                // A function target with zero offset is complete; a non-zero offset falls through
                // the type checks below.
                if (isZeroConstant(offset)) {
                    /* OK we are done. */
                    return base;
                }
            }
            if (observedType instanceof IntType) {
                return rewriteArrayIndex(base, offset,
                    (IntType) observedType, sought, arrayDepth);
            } else if (observedType instanceof UnionType) {
                return rewriteStructAccess(base, offset,
                    (UnionType) observedType, sought, arrayDepth);
            } else if (observedType instanceof ArrayType) {
                return rewriteDivision(base, offset,
                    (ArrayType) observedType, sought, arrayDepth);
            } else if (observedType instanceof StructType) {
                StructType structType = (StructType) observedType;
                // A struct with no members has no layout to map offsets to, so the base is
                // returned as is.
                if (structType.getMembers().size() == 0) {
                    /* Flexible structs should stay flexible. */
                    return base;
                }

                return rewritePointerOffset(base, offset, structType,
                    sought, arrayDepth);
            }

            assert false : observedType;
        }

        /* We do not have any more or structural knowledge so return
         * what we refer to. */
        return base;
    }

    /**
     * @param base non <code>null</code>
     * @param offset non <code>null</code>
     * @return a modified expression
     */
    private static Expression2 rewriteArrayIndex(Expression2 base,
        Expression2 offset, IntType intType, Type sought, int arrayDepth)
    {
        // Depth zero means no pointer was dereferenced, so there is nothing to index.
        if (arrayDepth == 0) {
            return base;
        }

        if (isZeroConstant(offset)) {
            /* OK we are done. */
            return base;
        }

        Expression2 newBase;

        int elementSize = intType.getSize();
        // A constant offset divisible by the element size becomes an index, e.g. offset 12 with
        // 4-byte ints gives index 3; other offsets keep the raw base and offset pair.
        if (offset instanceof IntConst) {
            // The long value is truncated to int, so offsets beyond the int range wrap.
            int offsetValue = (int) ((IntConst) offset).getLongValue();
            if (offsetValue % elementSize == 0) {
                int idx = offsetValue / elementSize;
                IntConst indexCst = new IntConst(idx);
                indexCst.applyDefaultSize();
                newBase = new ScaledExpression(base, indexCst);
            } else {
                newBase = new FixedPairNode(base, offset);
            }
        } else {
            newBase = new FixedPairNode(base, offset);
        }

        return newBase;
    }

    private Expression2 rewriteStructAccess(Expression2 base,
        Expression2 offset, UnionType struct,
        Type sought, int arrayDepth)
    {
        // When no member matches by type, the constant offset selects the member; a non-constant
        // offset reaches findMatchAt with -1.
        TypedName location = struct.findMatch(sought);
        if (location == null) {
            int offsetValue = -1;
            if (offset instanceof IntConst) {
                offsetValue = (int) ((IntConst) offset).getLongValue();
            } else {
                assert false : "offset=" + offset;
            }
            location = struct.findMatchAt(sought, offsetValue, typeMap);
        }

        NameExp sought2 = new NameExp(location.getName());
        sought2.addSizeTrait2(4);
        Expression2 newBase = new MemberAccessExpression(base, sought2);
        newBase.addSizeTrait2(1);

        // Detected only by the text "union" in the member type's name.
        boolean notUnion = !location.getType().toString().contains("union");
        assert notUnion;

        // The full original offset, not one reduced by the member offset, is passed on for the
        // member type.
        newBase = rewriteAddress(newBase, offset, location.getType(),
            location.getType(), arrayDepth);
        return newBase;
    }

    private Expression2 rewriteDivision(Expression2 base,
        Expression2 offset, ArrayType observedType,
        Type sought,
        int arrayDepth)
    {
        // For element size 1 the offset is the index itself and the remainder stays zero.
        int arrayElementSize = observedType.getElementType().computeSize(typeMap);
        Expression2 newBase = null;
        Expression2 remainderOffset = new IntConst(0);

        if (arrayElementSize == 1) {
            newBase = new ScaledExpression(base, offset);
        } else if (offset instanceof IntConst) {
            // A constant offset splits into index and remainder, e.g. 22 with 8-byte elements
            // gives index 2 and remainder 6.
            int offsetValue = (int) ((IntConst) offset).getLongValue();
            IntConst elmSizeCst = new IntConst(offsetValue / arrayElementSize);
            elmSizeCst.applyDefaultSize();
            newBase = new ScaledExpression(base, elmSizeCst);

            remainderOffset = new IntConst(offsetValue % arrayElementSize);
            remainderOffset.applyDefaultSize();
        } else if (offset instanceof AssociativeOp) {
            AssociativeOp associativeOffset = (AssociativeOp) offset;
            // A scaled sum whose sized factor equals the element size is used directly as the
            // index, leaving remainder zero.
            if (associativeOffset.hasConstantOperand()
                && associativeOffset.getConstantOperand().getLongValue() == arrayElementSize)
            {
                newBase = new ScaledExpression(base,
                    associativeOffset.getOtherOperand());
            }
        }

        // Fallback for any other offset: index is offset / size and remainder offset % size, both
        // as signed expression nodes.
        if (newBase == null) {
            IntConst elmSizeCst = new IntConst(arrayElementSize);
            elmSizeCst.applyDefaultSize();
            Expression2 tmpIdx = new SignedDivide(offset, elmSizeCst);
            tmpIdx.applyDefaultSize();

            Expression2 elementIdx = tmpIdx.simplified();
            elementIdx.applyDefaultSize();
            newBase = new ScaledExpression(base, elementIdx);

            IntConst elmSizeCst2 = new IntConst(arrayElementSize);
            elmSizeCst2.applyDefaultSize();
            Expression2 div = new SignedModulo(offset, elmSizeCst2);
            div.applyDefaultSize();
            remainderOffset = div.simplified();
            remainderOffset.applyDefaultSize();
        }
        assert newBase != null;

        /* Rewrite the remainder against the element type. */
        newBase = rewriteAddress(newBase, remainderOffset,
            observedType.getElementType(), observedType.getElementType(),
            arrayDepth);

        return newBase;
    }

    /**
     * @return a modified expression
     */
    private Expression2 rewritePointerOffset(Expression2 base,
        Expression2 offset, StructType observed,
        Type sought, int arrayDepth)
    {
        Expression2 result = null;
        Expression2 resultOffset = new IntConst(0);
        IntConst offsetConstant = null;
        if (offset instanceof IntConst) {
            offsetConstant = (IntConst) offset;
        }
        Type soughtType = null;
        if (offsetConstant != null) {
            int offv = (int) offsetConstant.getLongValue();
            // A constant offset outside every member yields a raw pointer access and stops
            // recursion.
            MemberEntry me = observed.getMemberCovering(offv, typeMap);
            if (me == null) {
                return new PointerAccessExpression(base, offsetConstant);
            } else {
                int memberOffset = me.getOffset();
                int offsetDiff = offv - memberOffset;

                // An exact member start needs no further offset; otherwise the difference into the
                // member is carried on against its type.
                if (offsetDiff == 0) {
                    NameExp ne = new NameExp(me.getName());
                    ne.addSizeTrait2(1);
                    result = new ElementAccessExpression(base, ne);
                    result.setDefaultSize();
                    soughtType = me.getType();
                } else {
                    LOG.warn("WRITE ME1");
                    // A TypedefRef member type is resolved to its target; other member types are
                    // used as they are.
                    soughtType = me.getType() instanceof TypedefRef
                        ? ((TypedefRef) me.getType()).getTarget(typeMap) : me.getType();
                    result = new ElementAccessExpression(base,
                        new NameExp(me.getName()));

                    resultOffset = new IntConst(offsetDiff);
                }
            }
        } else {
            LOG.warn("WRITE ME2");
        }

        // A non-constant offset leaves result null, so it only reaches the recursion with
        // assertions disabled.
        assert result != null;
        result = rewriteAddress(result, resultOffset,
            soughtType, sought, arrayDepth);
        return result;
    }

    /**
     * Checks whether the given node needs to get rewritten to make the
     * expression structure match the source structure.
     * @param node the node to check
     * @return <code>true</code> if the node needs to be rewritten to a struct
     *   or array
     *   access,
     *   <code>false</code> otherwise
     */
    private boolean needsRewrite(Expression2 node) {
        // Phi nodes, associative operations and constants are never rewrite bases; they can only
        // be offsets.
        if (node instanceof Phi) {
            return false;
        } else if (node instanceof AssociativeOp) {
            return false;
        } else if (node instanceof IntConst) {
            return false;
        }

        int arrayDepth = 0;

        Type t = Context2.instance.getObservedType(node);
        while (t instanceof PointerType) {
            t = ((PointerType) t).getInner();
            arrayDepth++;
        }

        if (arrayDepth > 0) {
            return true;
        }

        // Non-pointer int and function types need no rewrite; a typedef reference is treated as a
        // struct-like target.
        if (t instanceof IntType || t instanceof FunctionType) {
            return false;
        } else if (t instanceof TypedefRef) {
            return true;
        } else {
            assert false : t;
        }

        return false;
    }

    /**
     * Checks whether the given expression is the integer constant zero.
     * @param offset the expression to check
     * @return <code>true</code> if <code>offset</code> is a zero
     *   constant, <code>false</code> otherwise
     */
    private static boolean isZeroConstant(Expression2 offset) {
        // Only an IntConst with value 0 counts; an expression that evaluates to zero does not.
        if (offset instanceof IntConst) {
            if (((IntConst) offset).getLongValue() == 0) {
                return true;
            }
        }
        return false;
    }

}
