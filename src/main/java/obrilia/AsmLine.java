package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * One line of the normalized listing, "<address>+<block index> <mnemonic> <operands>". Kind and
 * targets are set later by setAnalysis, block ids by resolveTargets; changing the address or block
 * index clears both.
 */
public final class AsmLine implements Comparable {
    private static final Logger log = Logger.forClass(AsmLine.class);

    private static final boolean DEBUG_FLAG = false;
    private static final boolean TRACE_FLAG = false;

    private Address address;
    /**
     * Instruction name, without leading or trailing spaces.
     */
    public String mnemonic;

    public String[] operands;
    /** The operands and the mnemonic under their other names; the same objects. */
    public String[] args;
    public String opcode;
    private int blockIndex;
    private final String line;
    private InstructionKind kind = InstructionKind.UNSET;
    private Address[] targets;
    private Integer[] targetIndices;

    /**
     * Set to indicate an error state during analysis.
     */
    public Throwable failure;

    /** Set for lines the listing makes itself (the pieces of a split data line). */
    private boolean synthetic;

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private static final String[] NO_OPERANDS = new String[]{};
    private List notes;

    /**
     * Re-parses the source text; analysis results, notes and failure are not carried over.
     */
    AsmLine(AsmLine source) {
        this(source.getLine());
    }


    public AsmLine(String line) {
        reset();
        this.line = line;

        reset();

        // Line format: <address>+<block index> <mnemonic> <operands>
        final int sp = line.indexOf(' ');

        // At least 10 characters are expected before the first space.
        if (line.length() <= 11 || sp < 10) {
            throw new IllegalArgumentException(String.format("index=%d line.len=%d line='%s'", sp, line.length(), line));
        }
        // Pattern : <address (hex)> "+" <block index (decimal)> <whitespace>
        final int plusIndex = line.lastIndexOf('+', sp);
        assert plusIndex != -1 : line;
        setBlockIndex(Integer.parseInt(line.substring(plusIndex + 1, sp)));
        setAddress(AddressFactory.parse(line.substring(0, plusIndex)));
        // Top-level lines store a positive block index, which checkGaps adds to the address as the
        // line's end; inner lines (index > 0) store 0.
        if (getAddress().index == 0) {
            assert getBlockIndex() > 0 : line; // must at least be 1
        } else {
            assert getBlockIndex() == 0 : line; // must be 0 for inner addresses
        }
        
        final String cmdPart = line.substring(sp + 1).trim();

        /* Split into up to three parts; with three parts, the first two form the mnemonic
         * and the last one holds the operands.
         */
        // Example: mov ecx, [edx+4]

        final String spaceNormalized = WHITESPACE.matcher(cmdPart).replaceAll(" ");
        final String[] args = StringUtil2.splitOnLimit(spaceNormalized, ' ', 2);
        String arg2;
        if (args.length == 1) {
            this.mnemonic = spaceNormalized;
            arg2 = "";
        } else if (args.length == 2) {
            this.mnemonic = args[0];
            arg2 = args[1];
        } else if (args.length == 3) {
            this.mnemonic = args[0] + ' ' + args[1];
            arg2 = args[2];
        } else {
            throw new RuntimeException("assertion error");
        }
        assert !this.mnemonic.endsWith(" ") : line;

        final String ops = arg2.trim();
        if (ops.length() == 0) {
            this.operands = NO_OPERANDS;
        } else if (ops.indexOf('(') != -1 || ops.indexOf('[') != -1) {
            List operList = tokenizeOperands(ops);
            this.operands = (String[]) operList.toArray(new String[operList.size()]);
        } else {
            this.operands = StringUtil2.splitOn(ops, ',');
        }
        this.args = this.operands;
        this.opcode = this.mnemonic;
    }

    /**
     * Split at ',' not enclosed in brackets
     */
    private List tokenizeOperands(String ops) {
        final StringTokenizer tok = new StringTokenizer(ops, "(),[]", true);
        List operList = new ArrayList();
        // This is a single flag, not a depth, so the first closing bracket re-enables splitting.
        boolean nest = false;
        StringBuilder oneOp = new StringBuilder();
        while (tok.hasMoreElements()) {
            final String t = tok.nextToken();
            if ("(".equals(t) || "[".equals(t)) {
                nest = true;
            } else if (")".equals(t) || "]".equals(t)) {
                nest = false;
            } else if (",".equals(t)) {
                if (!nest) {
                    operList.add(oneOp.toString());
                    oneOp = new StringBuilder();
                    continue;
                }
            }
            oneOp.append(t);
        }
        // An empty trailing operand is dropped; empty operands between commas are kept.
        if (oneOp.length() > 0) {
            operList.add(oneOp.toString());
        }
        return operList;
    }

    public String format() {
        return format(false);
    }

    /**
     * Outputs the instruction with its address and block index.
     */
    public String toString() {
        return format(true);
    }

    public String format(boolean verbose) {
        return format(verbose, false);
    }

    /**
     * Format mnemonic + operands comma-separated, no opcodes, optionally prefixed by address and block index.
     * Resolved targets can be shown as labels.
     * <p/>
     * e.g. cmp ecx,0x10
     */
    public String format(boolean withAddress, boolean displayTargets) {
        final StringBuilder sb = new StringBuilder(getLine().length() + 10);
        if (withAddress) {
            sb.append(getAddress().toString());
            sb.append('+');
            sb.append(getBlockIndex());
            sb.append(' ');
        }
        sb.append(this.mnemonic);
        if (this.operands.length > 0) sb.append(' ');
        for (int i = 0; i < this.operands.length; i++) {
            // Only operands resolved to a block id print as L<id>. Operands with -1 or no target,
            // or lines where resolveTargets has not run, print the operand text.
            if (displayTargets && targetIndices != null && targetIndices[i] != null && targetIndices[i].intValue() != -1) {
                sb.append('L').append(targetIndices[i]);
            } else {
                sb.append(this.operands[i]);
            }

            if (i != this.operands.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Compare this line's address to the other's line address.
     */
    public int compareAddress(AsmLine other) {
        return getAddress().compareLocation(other.getAddress());
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Any previous analysis refers to the old address, so it is discarded.
     */
    public void setAddress(Address address) {
        this.address = address;
        reset();
    }

    public String getLine() {
        return line;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public void setBlockIndex(int blockNr) {
        this.blockIndex = blockNr;
        reset();
    }

    /**
     * Clears the analysis results. Called whenever the address or the block index changes.
     */
    public void reset() {
        kind = InstructionKind.UNSET;
        targets = null;
        targetIndices = null;
    }

    /**
     * Returns the kind of this instruction. The line must have been categorized before.
     */
    public InstructionKind getKind() {
        ensureCategorized();
        return kind;
    }

    /**
     * With assertions disabled this only prints the failure, and callers see UNSET and null
     * targets.
     */
    private void ensureCategorized() {
        if (kind == InstructionKind.UNSET) {
            if (failure != null) {
                failure.printStackTrace();
            }
            assert false : "AsmLine is dirty. Call init() or Parser.categorizeLine(). This=" + this;
        }
    }

    /**
     * Return whether the instruction is unconditional jump. IndexedJump counts as UncondJump.
     */
    public boolean isUnconditionalJump() {
        return getKind() == InstructionKind.UncondJump || getKind() == InstructionKind.IndexedJump;
    }

    /**
     * Returns true, iff the instruction is a conditional jump.
     */
    public boolean isCondJump() {
        return getKind() == InstructionKind.CondJump;
    }

    public boolean isReturn() {
        return getKind() == InstructionKind.Return;
    }

    public boolean isNop() {
        return getKind() == InstructionKind.Nop;
    }

    /**
     * Indirect and direct calls.
     */
    public boolean isCall() {
        return getKind() == InstructionKind.Call || getKind() == InstructionKind.IndirectCall;
    }

    public boolean isBranch() {
        return isCondJump() || isUnconditionalJump();
    }

    public boolean isData() {
        return getKind() == InstructionKind.Data || getKind() == InstructionKind.NonCodeSection;
    }

    public boolean isUnknown() {
        return getKind() == InstructionKind.Unknown;
    }

    /**
     * Jumps and calls whose target is read at run time.
     */
    public boolean isIndirect() {
        return getKind() == InstructionKind.IndirectCall || getKind() == InstructionKind.IndexedJump;
    }

    /**
     * An unconditional jump to a target given in the line.
     */
    public boolean isDirect() {
        return getKind() == InstructionKind.UncondJump;
    }

    public boolean isReflect() {
        return getKind() == InstructionKind.Reflect;
    }

    public boolean isTerminated() {
        return getKind() == InstructionKind.Terminated;
    }

    /**
     * Returns if the instruction is flow changing: branch, call, reflect.
     */
    public boolean isFlowChange() {
        return isBranch() || isCall() || isReflect();
    }

    /**
     * The last instruction of a basic block.
     */
    public boolean isBlockEnd() {
        // Conditional jumps and calls are not block ends.
        return isUnconditionalJump() || isReturn() || isReflect() || isTerminated();
    }

    /**
     * A line that refers to addresses without changing the flow, e.g. an operand 0x4010(loc).
     */
    public boolean isDataReference() {
        return !isFlowChange() && !getTargetsList().isEmpty();
    }

    public boolean isDirty() {
        return this.kind == InstructionKind.UNSET;
    }

    /**
     * Code line opposite to data. This also includes unknown instructions.
     */
    public boolean isCode() {
        // Every kind other than Data and NonCodeSection counts as code.
        return !isData();
    }

    /**
     * Returns the target addresses for this instruction. Only call this method if you know that no context overlapping is
     * present.
     */
    public List getTargetsChecked() {
        List result = getTargetsList();
        for (Iterator iter = result.iterator(); iter.hasNext();) {
            final Address target = (Address) iter.next();
            assert !target.hasContext() : this;
        }
        return result;
    }

    /**
     * Removes from the returned copy only; the targets array is unchanged.
     */
    public List getTargetsNoOverlap() {
        List result = getTargetsList();
        for (Iterator iter = result.iterator(); iter.hasNext();) {
            Address target = (Address) iter.next();
            if (target.hasContext()) {
                log.warn("Ignore overlapping address " + target);
                iter.remove();
            }
        }
        return result;
    }

    /**
     * Returns a new list. Null entries are dropped, so positions no longer match operand indices;
     * use getTargetAddresses for per-operand slots.
     */
    public List<Address> getTargetsList() {
        ensureCategorized();
        assert this.targets != null : "Not set yet";
        List<Address> result = new ArrayList<Address>();
        for (int i = 0; i < targets.length; i++) {
            Address target = targets[i];

            // Operands without a target are skipped.
            if (target != null) {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * Return the target block indices. They are only valid when interpreted in the same context as the target addresses of
     * this line.
     */
    public List<Integer> getTargetIndices() {
        ensureCategorized();
        assert targetIndices != null : "Not set yet";
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < targetIndices.length; i++) {
            Integer id = targetIndices[i];
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Return the target block index of the given operand. It is only valid when interpreted in the same context as the
     * target addresses of this line.
     */
    public int getTargetIndex(int ix) {
        // ix is an operand index. -1 means the target has no block id; an operand without a target
        // throws.
        ensureCategorized();
        assert targetIndices != null : "Not set yet";
        if (targetIndices[ix] == null) throw new RuntimeException("There is no target block for index " + ix);
        return targetIndices[ix].intValue();
    }

    /**
     * targets needs one slot per operand (null for none) and is kept by reference. Block ids are
     * cleared, so resolveTargets must run again.
     */
    public void setAnalysis(InstructionKind ik, Address[] targets, List notes) {
        assert ik != InstructionKind.UNSET;
        assert targets.length == this.operands.length;
        this.notes = notes;
        this.kind = ik;
        this.targets = targets;
        this.targetIndices = null;
    }

    /**
     * Requires setAnalysis first. Targets without a block id get -1, which is the value
     * getUnresolvedTargets looks for.
     */
    public void resolveTargets(BlockAddressMap blockAddressMap) {
        ensureCategorized();
        this.targetIndices = new Integer[operands.length];
        for (int i = 0; i < targets.length; i++) {
            Address t = targets[i];
            if (t != null) {
                targetIndices[i] = blockAddressMap.getIdOrMinusOne(t);
            }
        }
    }

    /**
     * Requires resolveTargets after the last setAnalysis; otherwise a non-null target hits a null
     * targetIndices.
     */
    public List getUnresolvedTargets() {
        ensureCategorized();
        List result = new ArrayList();
        for (int i = 0; i < targets.length; i++) {
            Address t = targets[i];
            if (t != null && targetIndices[i].intValue() == -1) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Equality covers address, block index, mnemonic and operands; line text, kind, targets and
     * notes are ignored. hashCode uses the same four fields.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AsmLine asmLine = (AsmLine) o;

        if (blockIndex != asmLine.blockIndex) return false;
        if (address != null ? !address.equals(asmLine.address) : asmLine.address != null) return false;
        if (!Arrays.equals(operands, asmLine.operands)) return false;
        if (mnemonic != null ? !mnemonic.equals(asmLine.mnemonic) : asmLine.mnemonic != null) return false;

        return true;
    }

    public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (mnemonic != null ? mnemonic.hashCode() : 0);
        result = 31 * result + (operands != null ? Arrays.hashCode(operands) : 0);
        result = 31 * result + blockIndex;
        return result;
    }

    public Address[] getTargetAddresses() {
        return targets;
    }

    /**
     * Only the address values are used; the index and context of both addresses are ignored.
     */
    public boolean containsAddress(Address addr) {
        return new DataRange(address.address, blockIndex).contains(addr.address);
    }

    /**
     * Transforms this line forcefully into data.
     */
    public void markData() {
        // Every operand gets no target, notes become empty, and block ids are cleared.
        setAnalysis(InstructionKind.Data, new Address[operands.length], java.util.Collections.emptyList());
    }

    public void markUndetermined() {
        setAnalysis(InstructionKind.CAN_NOT_BE_DETERMINED, new Address[operands.length], java.util.Collections.emptyList());
    }

    /**Returns all notes of this line.
     * @return A list of all notes of this line. If no notes have been added, a list of size zero is returned.*/
    public List getNotes() {
        if (notes == null) {
            return Collections.emptyList();
        } else {
            return notes;
        }
    }

    /**
     * Block index, mnemonic, operands and context are ignored, so distinct lines at the same
     * address and index compare as 0.
     */
    public int compareTo(Object o) {
        return compareAddress((AsmLine) o);
    }

    // Other names of the members above.

    public List<Address> getAddresses() { return getTargetsList(); }

    public void invalidate() { markUndetermined(); }

    public List<Address> getTargets() { return getTargetsList(); }

    public List<Address> targets() { return getTargetsList(); }

    public List<Address> addresses() { return getTargetsList(); }

    public boolean isJump() { return isUnconditionalJump(); }

    public boolean isConditional() { return isCondJump(); }

    public boolean isTerminator() { return isTerminated(); }

    /** A line after which the code does not fall through to the next line. */
    public boolean isNoFallthrough() { return isBlockEnd(); }

    /** A jump already turned into a reflect. */
    public boolean isLabel() { return isReflect(); }

    public boolean isIndirectJump() { return getKind() == InstructionKind.IndexedJump; }

    public boolean isUnknownOpcode() { return isUnknown(); }

    public List getUnknownTargets() { return getUnresolvedTargets(); }

    public List<Integer> getTargetBlockIds() { return getTargetIndices(); }

    public List<Integer> getTargetBlocks() { return getTargetIndices(); }

    /** Branch targets and data references; the targets of calls are left out. */
    public boolean hasReferences() { return !isCall() && !getTargetsList().isEmpty(); }

    public List<Address> getReferencedAddresses() { return isCall() ? new ArrayList<Address>() : getTargetsList(); }

    public void useAddressMap(BlockAddressMap blockAddressMap) { resolveTargets(blockAddressMap); }

    public String[] getArgs() { return operands; }

    /** The operand locations the back end noted for this line. */
    public List getLocations() { return getNotes(); }

    /** The length in bytes of an index-0 line. */
    public int getSize() { return getBlockIndex(); }

    /** Mnemonic and operands, without the address. */
    public String text() { return format(); }

    public String getText() { return format(); }

    public Address address() { return getAddress(); }

    /** The block id of the target of the given operand. */
    public int getOperandValue(int ix) { return getTargetIndex(ix); }

    public void markSynthetic() { synthetic = true; }

    /** The listing draws synthetic lines highlighted. */
    public boolean isHighlighted() { return synthetic; }

    /** Lines whose analysis failed are not processed again. */
    public boolean isProcessable() { return failure == null; }
}
