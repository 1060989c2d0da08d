package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Splits the local area of the stack frame (the variable LocalRecognitionPass sets as the
 * method's sourceInfo) into variables. Every load or store at a fixed offset of the area is an
 * access; overlapping accesses are merged into one variable, and the local variables the .info
 * file names for the function take their place. Loads of and stores to variables that can live in
 * a register become reads of and assignments to that register (FixedOffsetLoadConverter and
 * convertStores); every other fixed-offset address becomes an address inside its variable
 * (FixedOffsetConverter).
 */
public class StackFrameAnalyzer extends DecompilerPass {
    private static final Logger LOG = Logger.forClass(StackFrameAnalyzer.class);

    /** The function's inputs from the .info file. */
    private final List sections;
    /** The local area of the method being analyzed. */
    private Expression2 frame;

    public StackFrameAnalyzer(List sections) {
        super("stack_frame", "recognize stack variables", PassRequirement.STATEMENTS);
        this.sections = sections;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        // Without a local area the pass leaves the method unchanged.
        frame = decompiler.sourceInfo;
        if (frame == null)
            return;

        // Collect the accessed ranges; an address that is not loaded from or stored to directly
        // marks its offset as taken.
        List<DataRange> accesses = new ArrayList<DataRange>();
        Set<Long> takenOffsets = new HashSet<Long>();
        for (BasicBlock3 block : decompiler.getBlocks()) {
            CollectingVisitor visitor = new CollectingVisitor();
            visitor.visitRoutine(block);
            List nodes = NodeUtils.collectVisited(visitor.getAllRefs());
            // An identity map counts only the exact node used by a load or store as direct; an
            // equal but separate sum is still taken.
            Map<Expression2, Boolean> direct = new IdentityHashMap<Expression2, Boolean>();
            for (Object o : nodes) {
                Expression2 node = (Expression2) o;
                if (node instanceof Load || node instanceof Store) {
                    Expression2 addr = unwiden(((CompositeExpr) node).getChild(0));
                    Long offset = findOffset(addr);
                    // Only addresses at a fixed offset of the area are accesses; others are left
                    // alone.
                    if (offset != null) {
                        direct.put(addr, Boolean.TRUE);
                        // For a store, child 1 is the stored value, and its size is the access
                        // size.
                        int size = node instanceof Load ? sizeOf(node) : sizeOf(((CompositeExpr) node).getChild(1));
                        accesses.add(new DataRange(offset, size));
                    }
                }
            }
            // The second loop runs after every direct address of the block is known; any other
            // fixed-offset sum marks its offset taken.
            for (Object o : nodes) {
                Expression2 node = (Expression2) o;
                if (node instanceof AddNode && !direct.containsKey(node)) {
                    Long offset = findOffset(node);
                    if (offset != null)
                        takenOffsets.add(offset);
                }
            }
        }

        List<DataRange> variables = buildVariables(accesses, takenOffsets);
        RangeTree offsetTable = new RangeTree(variables);
        LOG.debug("stack variables of " + decompiler + ": " + variables);

        // Loads are converted first, because after FixedOffsetConverter the addresses no longer
        // contain the area, so findOffset would give null for them. Destinations are rewritten
        // too, and phis are skipped.
        decompiler.applyTransform(new SelectiveRewriter(true, false, new ExprRewriter(new FixedOffsetLoadConverter(this, offsetTable))));
        // Stores must also be converted before the addresses are rewritten, for the same reason.
        convertStores(decompiler, offsetTable);
        // The initial definitions are appended to the end of the entry block's statements.
        addInitialDefs(decompiler, variables);
        decompiler.applyTransform(new SelectiveRewriter(true, false, new ExprRewriter(new FixedOffsetConverter(this, offsetTable))));
    }

    /**
     * A store to a variable that can live in a register becomes an assignment to that register,
     * as its loads became reads of it.
     */
    private void convertStores(MethodDecompiler decompiler, RangeTree offsetTable) {
        for (BasicBlock3 block : decompiler.getBlocks()) {
            for (int i = 0; i < block.statements.size(); i++) {
                Statement statement = block.statements.get(i);
                if (!(statement instanceof Assignment) || !(((Assignment) statement).getValue() instanceof Store))
                    continue;
                Store store = (Store) ((Assignment) statement).getValue();
                Long offset = findOffset(store.getChild(0));
                if (offset == null)
                    continue;
                // Every fixed store offset was collected as an access, so a variable is expected
                // to cover it.
                VarAccessInfo info = (VarAccessInfo) offsetTable.find(offset).payload;
                if (info.canConvertToReg())
                    block.statements.set(i, new Assignment(statement.getType(), store.getChild(1), info.createLocal()));
            }
        }
    }

    /** A local that becomes a register gets a definition on entry, as registers do. */
    private void addInitialDefs(MethodDecompiler decompiler, List<DataRange> variables) {
        for (DataRange variable : variables) {
            VarAccessInfo info = (VarAccessInfo) variable.payload;
            if (info.canConvertToReg()) {
                Register local = info.createLocal();
                decompiler.getEntryBlock().statements.add(new Assignment(EffectKind.NORMAL, new InitialValue("initial_value_of_" + local.getText()), local));
            }
        }
    }

    /**
     * Merges the accesses into non-overlapping variables; named locals of the .info file come first
     * and take the accesses they cover.
     */
    private List<DataRange> buildVariables(List<DataRange> accesses, Set<Long> takenOffsets) {
        List<DataRange> result = new ArrayList<DataRange>();
        for (Object o : sections) {
            if (o instanceof LocalVariableEntry) {
                LocalVariableEntry entry = (LocalVariableEntry) o;
                // A size of zero or less still gives a one-byte range.
                DataRange range = new DataRange(entry.getOffset(), Math.max(1, entry.getSize()));
                // Named locals come first; any access that overlaps one is dropped below and does
                // not start a variable.
                range.payload = VarAccessInfo.named(range, entry, isTaken(range, takenOffsets));
                result.add(range);
            }
        }

        List<DataRange> sorted = new ArrayList<DataRange>(accesses);
        // Sorting places overlapping accesses next to each other, so one running variable can
        // absorb them.
        Collections.sort(sorted);
        DataRange current = null;
        for (DataRange access : sorted) {
            if (access.overlapsAny(result))
                continue;
            if (current == null) {
                current = startVariable(access, takenOffsets);
            } else if (current.overlaps(access)) {
                DataRange merged = current.union(access);
                VarAccessInfo single = startInfo(access, takenOffsets);
                VarAccessInfo old = (VarAccessInfo) current.payload;
                // An access with exactly the current range is only recorded; any other overlap
                // makes a merged variable, e.g. 4 bytes at 0 and 4 at 2 give 6 at 0.
                if (merged.equals(current) && single.varInfo.equals(old.varInfo)) {
                    old.accesses.add(access);
                } else {
                    merged.payload = VarAccessInfo.merged(merged, old, single);
                    current = merged;
                }
            } else {
                // No overlap means the running variable is complete, so it is stored and a new one
                // starts.
                result.add(current);
                current = startVariable(access, takenOffsets);
            }
        }
        if (current != null)
            result.add(current);
        // An offset that is only taken still needs a variable for its address.
        for (long offset : takenOffsets) {
            // One byte is reserved at each taken offset that no variable covers yet.
            DataRange range = new DataRange(offset, 1);
            if (!range.overlapsAny(result)) {
                range.payload = VarAccessInfo.taken(range);
                result.add(range);
            }
        }
        return result;
    }

    private DataRange startVariable(DataRange access, Set<Long> takenOffsets) {
        // The range is a new object, separate from the recorded access.
        DataRange range = new DataRange(access.getStart(), access.getCount());
        range.payload = startInfo(access, takenOffsets);
        return range;
    }

    private VarAccessInfo startInfo(DataRange access, Set<Long> takenOffsets) {
        DataRange range = new DataRange(access.getStart(), access.getCount());
        // The access is both the variable's range and its first recorded access.
        return VarAccessInfo.accessed(range, access, isTaken(range, takenOffsets));
    }

    /** A pointer to a taken offset reaches the frame above it as well. */
    private static boolean isTaken(DataRange range, Set<Long> takenOffsets) {
        // Any taken offset at or below the range's end marks the range as taken, e.g. a taken
        // offset 0 marks every range that ends at 0 or above.
        for (long offset : takenOffsets)
            if (offset <= range.getEnd())
                return true;
        return false;
    }

    private static int sizeOf(Expression2 e) {
        // A node without a size, or with a size below 1, counts as one byte.
        return e.size == null ? 1 : Math.max(1, e.size.getSize());
    }

    /** A 16-bit address is widened to a linear one; the offset is that of the 16-bit address. */
    private static Expression2 unwiden(Expression2 address) {
        return address instanceof WidenExpression ? ((WidenExpression) address).getChild(0) : address;
    }

    /**
     * The offset into the local area that the address denotes: the area itself gives 0, the area
     * plus constants gives their sum; null for any other address.
     */
    @Nullable
    public Long findOffset(Expression2 address) {
        address = unwiden(address);
        if (isFrame(address))
            return 0L;
        if (!(address instanceof AddNode))
            return null;
        AddNode sum = (AddNode) address;
        boolean haveFrame = false;
        long offset = 0;
        // Every child must be the area or a constant, e.g. area + 8 + -2 gives 6; a second area
        // child or any other child gives null.
        for (int i = 0; i < sum.childCount(); i++) {
            Expression2 child = sum.getChild(i);
            if (!haveFrame && isFrame(child))
                haveFrame = true;
            else if (child instanceof IntConst)
                offset += ((IntConst) child).getLongValue();
            else
                return null;
        }
        // A sum of constants alone is not an offset into the area.
        return haveFrame ? Long.valueOf(offset) : null;
    }

    private boolean isFrame(Expression2 e) {
        // Both the area itself and an address of it count as the frame.
        return e.equals(frame) || (e instanceof AddressExpression && ((AddressExpression) e).getChild(0).equals(frame));
    }

    /**
     * The address of the given offset inside its variable.
     */
    public Expression2 convertAccess(VarAccessInfo info, long offset) {
        VariableExpression variable = new VariableExpression(info.getLocalName());
        variable.applyDefaultSize();
        // The variable is registered with its full size in bytes, narrowed to int.
        Context2.instance.registerVariable(variable, (int) info.varInfo.getCount());
        // A stack address, as wide as the sum it replaces (the stack pointer's width).
        Expression2 address = new AddressExpression(variable);
        address.applyDefaultSize();
        // e.g. a variable starting at 8 that is accessed at offset 12 gives the address plus 4.
        long delta = offset - info.varInfo.getStart();
        if (delta == 0)
            return address;
        Expression2 result = new AddNode(address, InstructionEmitter.intConstFor(delta, address));
        result.applyDefaultSize();
        return result.simplified();
    }
}
