/*
 * Holds a routine's blocks and the passes run over them. These passes seed the entry block with
 * flag, common-register, parameter and stack-pointer definitions, run reachability analysis, and
 * collect the symbols called. They also print the routine as source-like text or as a Graphviz
 * graph. The central pass is a fixed-point simplifier driven by def-use information from
 * VariableAnalyzer. Block statements are changed in place, so that information is rebuilt after
 * every change. stats must be set through setStats before printBlocks or getStackSlots run, and
 * signature is looked up only for a routine with a name.
 */
package obrilia;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class Routine extends FlagContainer implements Instruction, Comparable {

    private final static Logger LOG = Logger.getLogger(Routine.class);
    private final String name;
    /** block indices */
    public SortedSet<Integer> exitBlocks = new TreeSet<Integer>();
    /**
     * Printed by printBlocks as the included blocks.
     */
    public final SortedSet includedBlocks = new TreeSet();
    /**
     * usages and libraryCalls each hold a callee name at most once; computeCallDeps clears and
     * refills both.
     */
    public final List usages = new ArrayList();
    public final List libraryCalls = new ArrayList();

    // name
    final Register namePrefix = new Register("pp");
    /**
     * Counter behind newName; it starts at 0 and is incremented before use, so the first fresh
     * name is numbered 1.
     */
    int nameCounter;

    /**
     * Stays null when the routine has no name. printBlocks and addInitialDefs then skip the
     * prologue and the parameter assignments.
     */
    public MethodSignature signature;
    public VariableExpression sourceInfo;

    private final AsmProgram analysis;
    /**
     * Dereferenced by printBlocks and getStackSlots, so it must be set first through setStats.
     */
    private StackLayout stats;
    private boolean preserveOrder;
    private int size;

    protected Routine(String name, Address address, AsmProgram analysis) {
        this.name = name;
        this.analysis = analysis;
        if (name != null) {
            this.signature = analysis.getSignature(address, false);
            // A named routine must have a signature in the program analysis.
            assert signature != null : "No signature given";
        }
    }

    public void runAnalysis() {
        // refresh and refreshBlocks lead here as well.
        new ReachabilityAnalyzer(this).analyze();
    }

    public void printBlocks(PrintWriter writer, FunctionEmitter emitter) {
        writer.println("\n/****************************************************************/\n");
        // With a signature, the prologue comes from TypeDeclarationWriter. Without one, a
        // placeholder header and an opening brace are printed.
        if(signature != null) {
            TypeDeclarationWriter tw = new TypeDeclarationWriter(new IndentedWriter(writer), Context2.instance.getTypeOptions());
            tw.emitPrologue(sourceInfo == null ? null : Context2.instance.getSourceName(sourceInfo), signature, this);
        } else {
            writer.println("??? " + this + "(???)");
            writer.println("{");
        }
        writer.println("// entry block     " + getEntryBlock());
        writer.println("// exit blocks     " + exitBlocks);
        writer.println("// included blocks " + includedBlocks);
        // Needs stats to be set.
        writer.println("// maximumStackUsage  " + stats.maximumStackUsage);
        writer.println("// saved regs      " + stats.savedRegisters + " = " + stats.savedRegistersSize+" bytes");
        writer.println("// usages          " + usages);
        writer.println("// library calls   " + libraryCalls);

        for (BasicBlock3 block : (List<BasicBlock3>) getBlocks()) {
            // Subsumed blocks are left out of the printed body and the closing brace follows the
            // remaining blocks.
            if (block.isSubsumed())
                // this block has been subsumed and is not needed anymore
                continue;

            emitter.emitBlock(block, 1);
        }
        writer.println("}");
        writer.println();
        if (signature != null) {
            writer.println("/***** END OF " + signature.getName() + " ******/");
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public int compareWith(Routine t) {
        throw new RuntimeException();
    }

    public String getName() {
        return name;
    }

    /**
     * For each statement in node's BlockBuilder, removes one occurrence from nodes: the last one
     * when all is true, otherwise the first. For nodes [a, b, a] and statement a, all = true
     * leaves [a, b] and false leaves [b, a]. Every statement must be present, because an index of
     * -1 makes List.remove throw.
     */
    public static void removeInstructions(List nodes, Statement node, boolean all) {
        BlockBuilder bb = node.getBlockBuilder();
        assert bb != null;
        for (Statement b : (Collection<Statement>) bb.getStatements()) {
            int index;
            if(all)
             index = nodes.lastIndexOf(b);
            else
             index = nodes.indexOf(b);
            nodes.remove(index);
        }
    }

    /**
     * Add definition of flags and some other values.
     */
    public void addInitialDefs(MethodEmitter emitter, BasicBlock3 entryBlock) {
        // Everything is appended to the end of the entry block in this order: flag names, flag
        // assignments, common-register copies, register parameters, and finally the stack pointer.
        entryBlock.statements.addAll(emitter.getFlagNames());
        // inserts the assignment AFTER the flag names were given
        entryBlock.statements.addAll(emitter.collectFlags());
        addArguments(emitter, entryBlock);
        if(signature!=null) {
            // PARAMETERS
            addParameterValues(emitter, entryBlock, signature);
        }

        // the stack pointer
        addStackPointer(emitter, entryBlock);
    }

    private void addStackPointer(MethodEmitter emitter, BasicBlock3 entryBlock) {
        BlockBuilder bb = new BlockBuilder("stack-pointer");
        InitialStackPointer esp = new InitialStackPointer();
        // Assigns the emitter's stack pointer value to an InitialStackPointer. The assignment is
        // built in its own BlockBuilder and then appended to the entry block.
        emitter.emitAssignment(bb, esp, emitter.getStackPointerValue());
        entryBlock.statements.addAll(bb.getStatements());
    }

    private void addParameterValues(MethodEmitter emitter, BasicBlock3 entryBlock, MethodSignature signature) {
        SlotList slots = signature.getSlots();
        BlockBuilder bb = new BlockBuilder("parameter-values");
        // Only register slots produce an Argument, and each keeps its slot position as its number.
        // Slots [register, stack, register] therefore give Arguments 0 and 2.
        for(int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if(slot.getLocation().getKind() == OperandKind3.REGISTER) {
                Argument reg = new Argument(i, slot.getName());
                Type argType = slot.getType();
                int slotSize = argType.getSize((Map) null);
                // The argument size comes from the slot type and must be positive.
                assert slotSize>0 : "Can not determine the size of " + argType;
                reg.setSize(slotSize);

                Register ec = emitter.getContext().getSlotValue(slot, null);
                emitter.emitAssignment(bb, reg, ec);
            }
        }
        entryBlock.statements.addAll(bb.getStatements());
    }

    private void addArguments(MethodEmitter emitter, BasicBlock3 entryBlock) {
        // For each common register pair at the entry block's address, the 4-byte value of the
        // source register is assigned to the target. A memory-direct target becomes an address
        // expression over a RegisterRef at the target address, with its default size. Any other
        // target becomes a 4-byte expression.
        for(AddressFilter2 crr : (List<AddressFilter2>) this.analysis.getCommonRegisters(entryBlock.address)) {
            Expression2 target;
            if(crr.isMemoryDirect()) {
                // memory direct
               Address addr = AddressFactory.create(crr.getTarget());
               RegisterRef reg = new RegisterRef(addr);
               target = new AddressExpression(reg);
               target.setDefaultSize();
            } else {
               target = InstructionEmitter.createExpression(crr.getTarget(), 4);
            }
            Statement a =  new Assignment(EffectKind.NORMAL, target, emitter.getContext().getRegisterValue(crr.getSource(), 4));
            entryBlock.statements.add(a);
        }
    }

    public void resetVisited() {
        // Marks every block unreachable.
        for(BasicBlock3 b1 : (List<BasicBlock3>) getBlocks()) {
            b1.setReachable(false);
        }
    }

    public Register newName() {
        // Incrementing first makes the names "pp" 1, 2, 3 and so on.
        nameCounter++;
        return new Register(namePrefix, nameCounter);
    }

    /**
     * Simplifies the code of all blocks by removing dead values and
     * substituting copies until nothing changes any more.
     */
    public void simplifyFlow() {
        // Each pass applies only the first kind of change it finds, in a fixed order. The order
        // is: pure dead values, dead values with a false result, phi copies, phis that share
        // sources, then self-moves. Any change restarts the loop with fresh liveness; a pass that
        // finds nothing ends it.
        while(true) {
            // must be recomputed every time, because the number of definitions may
            // have changed
            ValueIndex liveness = computeLiveness();
            Set deadVars = findPureDeadValues(liveness);
            if (!deadVars.isEmpty()) {
                for (BasicBlock3 b : (List<BasicBlock3>) getBlocks()) {
                    b.removeSetEntries(deadVars);
                }
                continue;
            }
            deadVars = findImpureDeadValues(liveness);
            if (!deadVars.isEmpty()) {
                for (BasicBlock3 b : (List<BasicBlock3>) getBlocks()) {
                    // Dead definitions with a false result are cleared with clearSetEntries rather
                    // than removed with removeSetEntries.
                    b.clearSetEntries(deadVars);
                }
                continue;
            }

            // defs and uses
            Map replMap = findCopyOfDefs(liveness);
            if (!replMap.isEmpty()) {
                for (BasicBlock3 b : (List<BasicBlock3>) getBlocks()) {
                    // The replaced definitions are removed first. Then every block is rewritten so
                    // remaining uses take the replacement values from replMap.
                    b.removeSetEntries(replMap.keySet());
                }
                SubstitutionSimplifier simplifier = new SubstitutionSimplifier(replMap);
                anyBlockMatches(new SelectiveRewriter(true, true, simplifier));
                continue;
            }

            // mutual defs and uses
            replMap = findSharedSources(liveness);
            if (!replMap.isEmpty()) {
                for (BasicBlock3 b : (List<BasicBlock3>) getBlocks()) {
                    b.removeSetEntries(replMap.keySet());
                }
                SubstitutionSimplifier simplifier = new SubstitutionSimplifier(replMap);
                anyBlockMatches(new SelectiveRewriter(true, true, simplifier));
                continue;
            }

            List toBeRemoved = findDeadMoves();
            // remove dead nodes
            if (!toBeRemoved.isEmpty()) {
                for (BasicBlock3 b : (List<BasicBlock3>) getBlocks()) {
                    // Removal goes through the iterator so the list can shrink during iteration.
                    // contains compares statements with equals.
                    Iterator it = b.statements.iterator();
                    while (it.hasNext()) {
                        Statement next = (Statement) it.next();
                        if (toBeRemoved.contains(next))
                            it.remove();
                    }
                }
                continue;
            }

            // no more changes
            break;
        }
    }

    /**
     * Finds values of the form a=a, these can be safely removed.
     */
    private List findDeadMoves() {
        // Matches an assignment whose value is a Store of x from a Load of an equal x. Such a move
        // is collected only when the analysis reports no side effects for x.
        List result = new ArrayList();
        for(BasicBlock3 block : (List<BasicBlock3>) getBlocks()) {
            for(Statement op : (List<Statement>) block.statements) {
                if(op instanceof Assignment) {
                    Assignment a = (Assignment) op;
                    if(a.getValue() instanceof Store) {
                        Store store = (Store) a.getValue();
                        Expression2 left = store.getChild(0);
                        Expression2 right = store.getChild(1);
                        if(right instanceof Load) {
                            Load ld = (Load) right;
                            Expression2 loadedValue = ld.getChild(0);
                            if(loadedValue.equals(left)) {

                                // a = a
                                if(!analysis.hasSideEffects(loadedValue)) {
                                    result.add(op);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private ValueIndex computeLiveness() {
        // A fresh VariableAnalyzer pass runs on each call, so the result reflects the current
        // statements.
        ValueIndex defs = new VariableAnalyzer(this).analyze();
        return defs;
    }

    /**
     * Looks at each phi-defined variable that has no uses and exactly one non-use. A phi operand
     * qualifies if its definition depends on that variable and the operand itself has one use and
     * no non-uses. Each qualifying operand maps to a VoidExpression. The phi maps to a copy
     * without those operands that carries the phi's equal trait. A VoidExpression already among
     * the operands aborts with a RuntimeException.
     */
    private Map findCopyOfDefs(ValueIndex defs) {
        Map replMap = new HashMap();
        for (DefUseInfo d : (SortedSet<DefUseInfo>) defs.sortedDefinitions()) {
            if (d.isDefinedByPhi() && d.countUses() == 0) {
                int nonUses = d.countNonUses();
                if (nonUses == 1) {
                    Phi phi = (Phi) d.getDefinitionValue();
                    Set remainingDefs = new HashSet();
                    for (Expression2 child : (List<Expression2>) phi.getChildren()) {
                        if (child instanceof VoidExpression) {
                            throw new RuntimeException("bad " + d + " " + phi);
                        }
                        // h0.2  = h0.1;h0.1 := PHI(LEA(...))
                        DefUseInfo childInfo = defs.getDefinition((Register) child);
                        // Every phi operand is cast to Register and must have a definition.
                        assert(childInfo != null);
                        Expression2 childDef = childInfo.getDefinitionValue();
                        if (childDef.dependsOn(d.variable)
                                && childInfo.countNonUses() == 0
                                && childInfo.countUses() == 1) {
                            replMap.put(child, new VoidExpression());
                            remainingDefs.add(child);
                        }
                    }
                    if (!remainingDefs.isEmpty()) {
                        Expression2 newChild = NodeFactory.withoutChildren(phi, remainingDefs);
                        newChild.addEqualTrait(phi);
                        replMap.put(phi, newChild);
                    }
                }
            }
        }
        return replMap;
    }

    private Map findSharedSources(ValueIndex defs) {
        Map replMap = new HashMap();
        // For each definition, collects the phi assignments that use it. Their targets go into
        // sourceVars and all their operands into sharedExpressions. If every other operand is
        // defined by one of those targets, all targets and operands are mapped to the definition's
        // variable.
        for (DefUseInfo d : (SortedSet<DefUseInfo>) defs.sortedDefinitions()) {
            // collect the phi assignments that use the current variable
            Set sharedExpressions = new HashSet();
            Set sourceVars = new HashSet();
            List<OccurrenceBase> uses = d.getUses();
            for (OccurrenceBase u : uses) {
                if (u.isStatementOccurrence() && ((StatementExpressionOccurrence) u).statement.getType() == EffectKind.PHI) {
                    StatementExpressionOccurrence stou = (StatementExpressionOccurrence) u;
                    // Only the uses in phi assignments are collected.
                    Assignment assignment = (Assignment) stou.statement;
                    // RHS
                    Phi phi = (Phi) assignment.getValue();
                    // LHS
                    sourceVars.add(assignment.getTarget());
                    sharedExpressions.addAll(phi.getChildren());
                }
            }

            if (sharedExpressions.isEmpty())
                // not used by a phi
                continue;

            // remove current var
            boolean removed = sharedExpressions.remove(d.variable);
            // The variable is itself a phi operand, since the phi uses it.
            assert removed;
            boolean wantsMutualDef = true;
            for (Expression2 child : (Set<Expression2>) sharedExpressions) {
                // check that the variable is defined within the source vars
                DefUseInfo childInfo = defs.getDefinition((Register) child);
                Expression2 def = childInfo.getDefinitionValue();
                if (!sourceVars.contains(def)) {
                    wantsMutualDef = false;
                    break;
                }
            }
            if (wantsMutualDef) {
                // defs: h0.1 h0.2, uses: h0.3  = h0.1;h0.1 := PHI(h0.2);h0.2 := PHI(h0.1);
                for (Expression2 lhs : (Set<Expression2>) sourceVars) {
                    replMap.put(lhs, d.variable);
                }
                for (Expression2 rhs : (Set<Expression2>) sharedExpressions) {
                    replMap.put(rhs, d.variable);
                }
            }
        }
        return replMap;
    }

    /**
     * A definition is purely dead when it has no uses, no non-uses and no false result.
     * findImpureDeadValues takes the same unused definitions that do have a false result, so each
     * unused definition lands in exactly one of the two sets.
     */
    private Set findPureDeadValues(ValueIndex defs) {
        Set s = new HashSet();
        for (DefUseInfo d : (SortedSet<DefUseInfo>) defs.sortedDefinitions()) {
            int usesCount = d.countUses();
            int nonUsesCount = d.countNonUses();
            if (usesCount == 0 && nonUsesCount == 0 && !d.getDefinitionValue().hasFalseResult()) {
                s.add(d.variable);
            }
        }
        return s;
    }

    /**
     * Add values that have zero uses and set a flag.
     */
    private Set findImpureDeadValues(ValueIndex defs) {
        Set s = new HashSet();
        for (DefUseInfo d : (SortedSet<DefUseInfo>) defs.sortedDefinitions()) {
            int usesCount = d.countUses();
            int nonUsesCount = d.countNonUses();
            if (usesCount == 0 && nonUsesCount == 0 && d.getDefinitionValue().hasFalseResult()) {
                s.add(d.variable);
            }
        }
        return s;
    }

    protected abstract void report(int index, String msg);

    /**
     * Test each block for a rewriter match.
     *
     * @return true if any of the nodes got rewritten
     */
    public boolean anyBlockMatches(Rewriter rewriter) {
        // Every block is rewritten, even after a match; the result is true if at least one block
        // changed.
        boolean matched = false;
        for (BasicBlock3 n : (List<BasicBlock3>) getBlocks()) {
            boolean result = n.rewrite(rewriter);
            if(result) {
                matched = result;
            }
        }
        return matched;
    }

    public void finishBlocks() {
        for (BasicBlock3 n : (List<BasicBlock3>) getBlocks()) {
            // Runs each block's own simplification once, in getBlocks order.
            n.runSimplification();
        }
    }

    /**
     * Returns the operand of the last statement of the first block, in getBlocks order, that ends
     * with a return. With no such block the assertion fails, or null is returned when assertions
     * are off.
     */
    protected Expression2 getReturnValue() {
        for (BasicBlock3 n : (List<BasicBlock3>) getBlocks()) {
            if(n.endsWithReturn()) {
                return ((OperandInstruction)n.statements.get(n.statements.size()-1)).getOperand();
            }
        }
        assert false : "no return statement";
        return null;
    }

    public void writeDot(PrintWriter writer) {
        // Writes a Graphviz digraph with one box node "B<index>" per non-subsumed block and one
        // edge per jump.
        writer.println("digraph prof {\n" +
                "#size=\"12,8\"; ratio = fill;\n" +
                "#arrowsize = 140;\n" +
                "node [shape = \"box\"];\n");
        for (BasicBlock3 n : (List<BasicBlock3>) getBlocks()) {
            if (n.isSubsumed()) continue;
            StringWriter asm = new StringWriter();
            PrintWriter out = new PrintWriter(asm);
            try {
                FunctionEmitter emitter = new FunctionEmitter(this, null,
                        new IndentedWriter(out), null, AppPaths.current.printerOptions);
                emitter.emitBlockFull(n, 1, false, false);
            } finally {
                // The temporary writer is closed even if emitting the block throws.
                FileUtils.closeQuietly(out);
            }
            String trim = asm.getBuffer().toString();
            // The ampersand is escaped first so the entities added for "<" and ">" are not escaped
            // again. Newlines become left-aligned line breaks inside the HTML-like label.
            String s = trim.replaceAll("&", "&amp;")
                    .replaceAll("<", "&lt;")
                    .replaceAll(">", "&gt;")
                    .replace("\n", "<br align=\"left\"/>");

            writer.format("\"B%d\" [label = <L%d<br/>%s>];\n", n.getIndex(), n.getIndex(),
                    s);
        }
        for (BasicBlock3 n : (List<BasicBlock3>) getBlocks()) {
            if (n.isSubsumed()) continue;
            for (BlockJump jump : (List<BlockJump>) n.jumps) {
                // Unconditional jumps get a plain edge; conditional ones are labelled with the
                // formatted condition.
                if(jump.getCondition() == null) {
                    writer.format("\tB%d -> B%d\n", n.getIndex(), jump.getTargetIndex());
                } else {
                    String term = new ExpressionWriter(AppPaths.current.printerOptions).format(jump.getCondition());
                    writer.format("\tB%d -> B%d [label=\"%s\"]\n", n.getIndex(), jump.getTargetIndex(), term);
                }
            }
        }
        writer.println("}");
        // The caller's writer is closed here, so nothing more can be written to it.
        writer.close();
    }

    public List getStackSlots() {
        // Needs stats to be set.
        return stats.savedRegisters;
    }

    /**
     * Records the symbols the blocks call: calls of a symbol with an address go to usages, calls
     * of symbols without one (library functions) to libraryCalls.
     */
    public void computeCallDeps() {
        // Both lists are cleared first, so repeated calls do not pile up names.
        usages.clear();
        libraryCalls.clear();
        List exprs = new ArrayList();
        for (BasicBlock3 block : getBlocks()) {
            CollectingVisitor visitor = new CollectingVisitor();
            visitor.visitRoutine(block);
            exprs.addAll(visitor.getAllRefs());
        }
        for (Object o : NodeUtils.collectVisited(exprs)) {
            // Only calls whose first child is a Symbol are recorded; any other callee is skipped.
            if (o instanceof FunctionCall && ((FunctionCall) o).getChild(0) instanceof Symbol) {
                Symbol callee = (Symbol) ((FunctionCall) o).getChild(0);
                // A callee with attributes counts as a usage; one without attributes counts as a
                // library call.
                List list = callee.getAttributes() != null ? usages : libraryCalls;
                if (!list.contains(callee.getName2()))
                    list.add(callee.getName2());
            }
        }
    }

    // Other names the callers use.
    public void setStackMinimum(int size) { setSize(size); }
    public boolean applyRewriter(Rewriter rewriter) { return anyBlockMatches(rewriter); }
    /**
     * refresh and refreshBlocks both rerun the full reachability analysis.
     */
    public void refresh() { runAnalysis(); }
    /**
     * removeUnusedRegisters and simplify both run the whole simplifyFlow loop, not just dead-value
     * removal.
     */
    public void removeUnusedRegisters() { simplifyFlow(); }
    public void simplify() { simplifyFlow(); }
    @Override
    public boolean applyTransform(Rewriter rewriter) { return anyBlockMatches(rewriter); }
    public int getEntryIndex() { return getEntryBlockId(); }
    public void setEntryIndex(int id) { setEntryBlockId(id); }
    public void refreshBlocks() { refresh(); }

    // What report() prints per block: reachability, register values, memory values.
    public void setShowDeps(boolean show) { setFlagOne(show); }
    public void setShowLoads(boolean show) { setFlagTwo(show); }
    public void setShowStores(boolean show) { setFlagThree(show); }

    public void setPreserveOrder(boolean preserveOrder) {
        // Only stored here and read back through isPreserveOrder.
        this.preserveOrder = preserveOrder;
    }

    public boolean isPreserveOrder() {
        return preserveOrder;
    }

    public void setStats(StackLayout stats) {
        this.stats = stats;
    }

    public StackLayout getStats() {
        return stats;
    }

    public int getSize() {
        // Set through setSize, or through setStackMinimum, which forwards to it.
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int compareTo(Object obj) {
        return compareWith((Routine)obj);
    }
}
