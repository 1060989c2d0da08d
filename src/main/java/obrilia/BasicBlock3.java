/*
 * Holds one basic block's statements and jumps with per-pass analysis state, and runs block-local
 * rewriting passes over them. propagateValues records forwarded assignment values in
 * registerValuesOut. resolvePhis later reads the registerValuesOut of each defining block, found
 * through the primary caller, and the modifiedAddresses left by collectDependencies, to build
 * registerValuesIn and collapse phi assignments. processEntries holds stores back, forwards stored
 * values to later loads and emits the stores when an alias, a barrier statement or the block end
 * requires. prepareStatements simplifies the block, drops jumps whose condition is zero and merges
 * targets that lose their only predecessor.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

public final class BasicBlock3 extends BasicBlock implements Instruction {
	static final Logger LOG = Logger.getLogger(BasicBlock3.class);
	private static final boolean VERBOSE = true;

	public final Address entryAddress;

	public final boolean isEntryPoint;

	/** The containing function. */
	public MethodDecompiler function;

	final AsmProgram program;
	private final MethodEmitter environment;

	/**
	 * The analysis flags and results below are transient, so Java serialization leaves them out;
	 * writeDebugInfo prints each group only while its flag is set.
	 */
	transient boolean reachable;
	transient boolean hasRegisterState;
	transient boolean hasMemoryState;
	/**
	 * Filled by collectDependencies with the false terms of every data reference;
	 * hasCompatibleTargets treats null or empty as modifying nothing and a lone AllExpression as
	 * modifying everything.
	 */
	transient Set modifiedAddresses;

	/**
	 * Set by resolvePhis: allRegisterValuesIn maps missing registers to definition values judged
	 * safe to carry in, registerValuesIn is its copy limited to missingRegs, and registerValuesOut
	 * is rebuilt by each propagateValues call.
	 */
	transient Map allRegisterValuesIn;
	transient Map registerValuesIn;
	transient Map registerValuesOut;
	/**
	 * memoryValuesOut keeps the known load values left after processEntries; setMemoryState(false)
	 * clears both memory maps.
	 */
	transient Map memoryValuesIn;
	transient Map memoryValuesOut;
	/**
	 * Registers that collectUnsolved finds among the data references but not among the code
	 * references.
	 */
	transient Set missingRegs;
	transient Set unresolvedRegs;

	/**
	 * Only the first element its iterator yields is used as primary caller, so with several
	 * callers the choice follows the set's iteration order.
	 */
	public Set callers;

	private int startStackOffset;

	/**
	 * Register numbers; getPushedRegisters returns this set itself, not a copy.
	 */
	private final Set pushedRegisters = new HashSet();

	public Expression2 exitValue;

	/** The address the default jump leads to; null while not known. */
	Address defaultTarget;
	/** Set when the block is known to end in a jump. */
	boolean jumpFlag;
	/** A block must end in a jump or a return (BasicBlock.finish checks the same). */
	boolean strict = true;

	public BasicBlock3(int index, Address address, Address entryAddress, boolean isEntryPoint, MethodDecompiler fn, AsmProgram program, MethodEmitter environment) {
		super(index, address);
		this.entryAddress = entryAddress;
		this.isEntryPoint = isEntryPoint;
		this.function = fn;
		this.program = program;
		this.environment = environment;
	}

	/**
	 * Included blocks emit nothing here; VERBOSE is a constant true, so every emitted label is
	 * preceded by the debug dump.
	 */
	@Override public void emitLabel(CodeWriter c) {
		if (!isIncluded()) {
			if (VERBOSE) {
				writeDebugInfo(c);
			}

			super.emitLabel(c);
		}
	}

	private void writeDebugInfo(CodeWriter c) {
		c.newLine();
		c.printlnIndented(0, "// calls     " + this.successors);
		c.printlnIndented(0, "// called    " + this.predecessors);
		c.printlnIndented(0, "// deep-calls     " + this.reachedBlocks);
		c.printlnIndented(0, "// depp-called    " + this.reachingBlocks);

		if (startStackOffset != 0) {
			c.printlnIndented(0, "// startStackOffset " + startStackOffset);
		}

		// Shown only while the flag is set, and then prints the inherited isReachable result next
		// to it.
		if (reachable) {
			c.printlnIndented(0, "// reachable " + isReachable());
		}

		// Sorted into a list so the dump order is stable; a null set prints as null.
		ArrayList list = null;
		if (modifiedAddresses != null) {
			list = new ArrayList(modifiedAddresses);
			Collections.sort(list, new ExpressionComparator());
		}

		c.printlnIndented(0, "// modifiedAddresses  " + list);
		if (hasRegisterState) {
			c.printlnIndented(0, "// missingRegs  " + missingRegs);
			c.printlnIndented(0, "// registerValuesIn  " + registerValuesIn);
			c.printlnIndented(0, "// registerValuesOut  " + registerValuesOut);
			c.printlnIndented(0, "// allRegisterValuesIn  " + allRegisterValuesIn);
		}
		if (hasMemoryState) {
			c.printlnIndented(0, "// memoryValuesIn  " + memoryValuesIn);
			c.printlnIndented(0, "// memoryValuesOut  " + memoryValuesOut);
		}
	}

	/**
	 * True in three cases, tested in order: the block ends with a return, it is the primary
	 * caller's entry block, or its default target is the function's own address. The caller lookup
	 * is reached only when the first test fails.
	 */
	public boolean isRedundant() {
		return endsWithReturn() || sharesSuccessor() || (defaultTarget != null && function != null && defaultTarget.equals(function.getMethodInfo().getAddress()));
	}

	private boolean sharesSuccessor() {
		return getPrimaryCaller().getEntryBlockId() == getIndex();
	}

	public boolean hasJumpTarget() {
		return jumpFlag || endsWithReturn();
	}

	private SelectiveRewriter newMapTransform(boolean allStatements, boolean allArgumentFlags, Map map) {
		return new SelectiveRewriter(allStatements, allArgumentFlags, new SubstitutionSimplifier(map));
	}

	private SelectiveRewriter newMapTransformWith(boolean allStatements, boolean allArgumentFlags, Map map, BinaryFolder o) {
		return new SelectiveRewriter(allStatements, allArgumentFlags, new SubstitutionSimplifier(map, o));
	}

	@Override
	public boolean applyTransform(Rewriter g) {
		boolean b = false;
		for (Statement g2 : (List<Statement>) statements) {
			if (g2.rewrite(g)) {
				b = true;
			}
		}
		// The non-short-circuit | makes the jumps get rewritten even when a statement already
		// changed.
		return b | applyToJumps(g);
	}

	private boolean applyToJumps(Rewriter g) {
		boolean b = false;
		for (BlockJump z : (List<BlockJump>) jumps) {
			if (z.rewrite(g)) {
				b = true;
			}
		}
		return b;
	}

	/**
	 * Gathers every key and value of the analysis maps, the members of the analysis sets and the
	 * block's code and data references, then normalizes each. roots is a list, so an expression
	 * found in several places is normalized once per occurrence.
	 */
	public void invalidateAll() {
		List roots = new ArrayList();		
		if (modifiedAddresses != null) {
			for (Expression2 o : (Set<Expression2>) modifiedAddresses) {
				roots.add(o);
			}
		}

		if (allRegisterValuesIn != null) {
			roots.addAll(allRegisterValuesIn.keySet());
			roots.addAll(allRegisterValuesIn.values());
		}

		if (registerValuesIn != null) {
			roots.addAll(registerValuesIn.keySet());
			roots.addAll(registerValuesIn.values());
		}
		if (registerValuesOut != null) {
			roots.addAll(registerValuesOut.keySet());
			roots.addAll(registerValuesOut.values());
		}
		if (memoryValuesIn != null) {
			roots.addAll(memoryValuesIn.keySet());
			roots.addAll(memoryValuesIn.values());
		}
		if (memoryValuesOut != null) {
			roots.addAll(memoryValuesOut.keySet());
			roots.addAll(memoryValuesOut.values());
		}
		
		if (missingRegs != null) {
			roots.addAll(missingRegs);
		}
		if (unresolvedRegs != null) {
			roots.addAll(unresolvedRegs);
		}

		CollectingVisitor j = new CollectingVisitor();
		j.visitBlock(this);
		roots.addAll(j.codeRefs);
		roots.addAll(j.dataRefs);
		
		// registerValuesOut holds a null key for values of assignments without a target.
		roots.removeIf(e -> e == null);
		for (Expression2 e : (List<Expression2>) roots) {
			e.normalize();
		}
	}

	/**
	 * Returns the data references CollectingVisitor finds in this block.
	 */
	public List collectReachable() {
		CollectingVisitor m = new CollectingVisitor();
		m.visitBlock(this);
		return m.dataRefs;
	}

	/**
	 * Throws NoSuchElementException when callers is empty, so any path through here needs at least
	 * one caller.
	 */
	private MethodDecompiler getPrimaryCaller() {
		return (MethodDecompiler) callers.iterator().next();
	}

	void setReachable(boolean q1) {
		this.reachable = q1;
	}

	void setRegisterState(boolean r1) {
		this.hasRegisterState = r1;		
	}

	void setMemoryState(boolean s1) {
		this.hasMemoryState = s1;
		if (!s1) {
			memoryValuesIn = null;
			memoryValuesOut = null;
		}
	}

	/**
	 * Forwards all matching, syntactically definite expressions to later statements. */
	public boolean propagateValues(ValueIndex k, final AddressFilter x1, final AddressFilter x2) {
		// The map starts empty on each call, so values are only forwarded within this block.
		this.registerValuesOut = new HashMap();
		boolean b = false;
		for (Statement g1 : (List<Statement>) statements) {
			// Substitution happens before the statement's own value is recorded, so each statement
			// sees only the values of earlier statements.
			boolean r = g1.rewrite(newMapTransform(false, false, registerValuesOut));
			if (r) {
				b = true;
			}

			if (g1 instanceof Assignment) {
				Assignment s = (Assignment) g1;
				// Once a value with a false result is seen, every recorded value with a true
				// result is dropped, so none of them is carried past it.
				if (s.getValue().hasFalseResult()) {
					removeOutdatedEntries(this.registerValuesOut);
				}

				// Recorded only when x2 accepts the value and the target is absent or accepted by
				// x1; the key is the assigned register, which can be null.
				if (x2.accept(s.getValue())) {
					if (s.getTarget() == null || x1.accept(s.getTarget())) {
						this.registerValuesOut.put(s.getRegister(), s.getValue());
					}
				}
				// Mark all aliases and dependent registers as outdated, whether or not the new value
				// is kept.
				removeDependentEntries(this.registerValuesOut, k, s.getRegister());
			}
		}
		// Jumps get the values left after the last statement.
		return b | applyToJumps(newMapTransform(false, false, registerValuesOut));
	}

	/**
	 * For each register in the group findGroup returns for i, removes that register's own entry
	 * and every entry whose value depends on it. A null register or one without a group leaves the
	 * map untouched.
	 */
	private void removeDependentEntries(Map map, ValueIndex k, Register i) {
		if (i != null) {
			VariableSet fe = k.findGroup(i);
			if (fe != null) {
				for (Expression2 e : (Set<Expression2>) fe.allRegisters) {
					map.remove(e);

					for (Iterator jt = map.entrySet().iterator(); jt.hasNext();) {
						Map.Entry map2 = (Map.Entry) jt.next();
						if (((Expression2) map2.getValue()).dependsOn(e)) {
							jt.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Drops every entry whose value has a true result, removing through the iterator while walking
	 * the map.
	 */
	private void removeOutdatedEntries(Map map) {
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry map2 = (Map.Entry) it.next();
			if (((Expression2) map2.getValue()).hasTrueResult()) {
				it.remove();
			}
		}
	}

	/** Find all registers for which the current block has no definition. */
	Set collectUnsolved() {
		Set set = new HashSet();
		CollectingVisitor m = new CollectingVisitor();
		m.visitBlock(this);
		for (Expression2 d : (Set<Expression2>) m.getDataRefSet()) {
			// The result is a new set, so the caller may keep it.
			if (d instanceof Register && !m.codeRefs.contains(d)) {
				set.add(d);
			}
		}
		return set;
	}

	/**
	 * missingRegs must be set before computeValueMap and buildRegisterMap read it, and each
	 * defining block's registerValuesOut must already be filled by propagateValues. map2 is a
	 * working copy, so registerValuesIn keeps the values known at block entry while map2 loses
	 * entries as registers are reassigned.
	 */
	public boolean resolvePhis(ValueIndex k1) {
		this.missingRegs = collectUnsolved();

		this.allRegisterValuesIn = computeValueMap(k1);
		this.registerValuesIn = buildRegisterMap();
		HashMap map2 = new HashMap(registerValuesIn);

		boolean z = false;
		boolean changed = false;
		assert isBodyOrdered(statements);
		int s = statements.size();
		// Indexed loop, because a resolved phi assignment is replaced in place with
		// statements.set.
		for (int si = 0; si < s; si++) {
			Statement g = (Statement) statements.get(si);
			boolean r = g.rewrite(newMapTransform(false, false, map2));
			if (r) {
				z = true;
			}

			if (g instanceof Assignment) {
				Assignment ls = (Assignment) g;
				if (ls.getValue() instanceof Phi) {
					Expression2 rs = findPhiSource(k1, map2, (Phi) ls.getValue(), ls.getRegister());
					if (rs != null) {
						EffectKind t = (rs instanceof Phi) ? EffectKind.PHI : EffectKind.NORMAL;
						// ls still points at the replaced assignment; the steps below use its
						// register, which the new assignment shares.
						statements.set(si, new Assignment(t, rs, ls.getRegister()));
						z = true;
						changed = true;
					}
				}

				removeDependentEntries(map2, k1, ls.getRegister());

				if (ls.getValue().hasFalseResult()) {
					removeOutdatedEntries(map2);
				}
			}
		}

		// Re-sorted only after a phi was replaced; the assertion below expects the order restored.
		if (changed) {
			sortBodyLines();
		}

		assert isBodyOrdered(statements);
		return z | applyToJumps(newMapTransform(false, false, map2));
	}

	/**
	 * Tries to resolve the given phi value to a unique source.
	 * Return null if no unique source can be found.
	 */
	@Nullable private Expression2 findPhiSource(ValueIndex k1, Map map2, Phi h, Register deref) {
		// Each phi child must be a Register and is mapped to its definition value, leaving out
		// definitions equal to the phi's target. E.g. phi(r1, r2) with r1 = r3 and r2 = r3 yields
		// {r3} and returns r3; with r1 = x, x being the target, and r2 = r5 it returns r5.
		Set set = new HashSet();
		for (Expression2 e1 : (List<Expression2>) h.getChildren()) {
			Expression2 rs2 = resolveSource((Register) e1, k1, deref, h.getChildren());
			if (rs2 != null) {
				set.add(rs2);
			}
		}

		assert !set.isEmpty();
		if (set.size() == 1) {
			return (Expression2) set.iterator().next();
		}

		// Otherwise all phi inputs must map to one and the same known value.
		List list = new ArrayList(h.getChildren());
		List list2 = new ArrayList();
		for (Expression2 register : (List<Expression2>) list) {
			if (map2.containsKey(register)) {
				list2.add(map2.get(register));
			}
		}

		// The fallback needs a known value in map2 for every child and all of them equal; a child
		// listed twice adds its value twice, so the size test still holds.
		if (list2.size() == list.size() && new HashSet(list2).size() == 1) {
			return (Expression2) list2.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the value recorded for the register's definition, or null when that value equals
	 * deref, which leaves out self-references through the phi target.
	 */
	private Expression2 resolveSource(Register register, ValueIndex k1, Register deref, List list) {
		Expression2 e = k1.getDefinition(register).getDefinitionValue();
		if (e.equals(deref)) {
			return null;
		} else {
			return e;
		}
	}

	/**
	 * Keeps only entries whose key is in missingRegs and whose value is not null.
	 */
	private Map buildRegisterMap() {
		Map map2 = new HashMap();
		for (Expression2 d : (Set<Expression2>) missingRegs) {
			Expression2 e2 = (Expression2) this.allRegisterValuesIn.get(d);
			if (e2 != null) {
				map2.put(d, e2);
			}
		}
		return map2;
	}

	/**
	 * Walks the definitions in sorted order and keeps, for each missing register, a definition
	 * value that may be carried into this block. A definition is skipped when its defining block
	 * lacks a registerValuesOut entry for the register or getBlocksBetween returns null. It is
	 * rejected when a block between modifies an address that may alias one of the value's true
	 * terms, e.g. a value reading x when a block between writes x. A later definition of the same
	 * register overwrites an earlier one.
	 */
	private Map computeValueMap(ValueIndex k1) {
		Map map2 = new HashMap();
		for (DefUseInfo du : (SortedSet<DefUseInfo>) k1.sortedDefinitions()) {
			Register r = du.variable;
			if (!missingRegs.contains(r)) {
				continue;
			}
			BasicBlock3 p1 = (BasicBlock3) this.getPrimaryCaller().getBlock(du.getSingleDefinition().blockId);
			if (!p1.registerValuesOut.containsKey(r)) {
				continue;
			}

			Set set = getPrimaryCaller().getBlocksBetween(p1.index, this.index);
			if (set == null)
				continue;
			Set terms = du.getDefinitionValue().getTrueTerms();
			boolean safe = true;
			if (!terms.isEmpty() && !set.isEmpty()) {
				for (Iterator jt = set.iterator(); jt.hasNext();) {
					int i = ((Integer) jt.next()).intValue();
					BasicBlock3 p2 = (BasicBlock3) this.getPrimaryCaller().getBlock(i);
					if (hasCompatibleTargets(p2, terms)) {
						safe = false;
						break;
					}
				}
			}

			if (safe) {
				map2.put(r, du.getDefinitionValue());
			}
		}
		return map2;
	}

	private boolean hasCompatibleTargets(BasicBlock3 p1, Set set) {
		if (p1.modifiedAddresses == null || p1.modifiedAddresses.isEmpty()) {
			return false;
		}

		// A single arbitrary modification matches everything.
		if (p1.modifiedAddresses.size() == 1) {
			Iterator it = p1.modifiedAddresses.iterator();
			if (it.next() instanceof AllExpression) {
				return true;
			}
		}

		return AliasAnalysis.anyAlias(set, p1.modifiedAddresses);
	}

	/**
	 * Emits all pending stores when dc1 is null, else only those whose address might alias dc1.
	 * Keys are copied and sorted first, giving a fixed order and letting emitMove remove entries
	 * from map during the loop.
	 */
	private static void flushPending(Map map, Map values, List list, Expression2 dc1) {
		if (LOG.isDebugEnabled()) {
		}

		Set set = new HashSet(map.keySet());
		List its = new ArrayList(set);
		Collections.sort(its, Expression2.COMPARATOR);

		for (Expression2 d1 : (List<Expression2>) its) {
			if (dc1 == null || AliasAnalysis.mightAlias(dc1, d1)) {
				emitMove(map, values, list, d1);
			}
		}
	}

	/**
	 * dc1 must be pending; the store becomes a NORMAL assignment with no target, and known values
	 * whose true terms may alias dc1 are dropped.
	 */
	private static void emitMove(Map map, Map values, List list, Expression2 dc1) {
		assert map.containsKey(dc1);
		Expression2 dc2 = (Expression2) map.get(dc1);
		Store v = new Store(dc1.copy(), dc2.copy());
		v.setVoidSize();
		list.add(new Assignment(EffectKind.NORMAL, v, null));
		map.remove(dc1);
		// Known load values that read memory the store may change are stale for later loads.
		for (Iterator it = values.values().iterator(); it.hasNext();) {
			if (AliasAnalysis.anyAlias(Collections.singleton(dc1), ((Expression2) it.next()).getTrueTerms())) {
				it.remove();
			}
		}
	}

	/**
	 * Each global's address, as a RegisterRef, maps to a DummyExpr; all statements and jumps are
	 * rewritten with that map, folding through GlobalRefRewriter with symbol table d.
	 */
	public void applyDefaults(SymbolTable d) {
		Map map2 = new HashMap();
		for (GlobalSymbol e : (Set<GlobalSymbol>) program.getGlobals()) {
			Address l = AddressFactory.ofAddress(e.getAddress());
			map2.put(new RegisterRef(l), new DummyExpr());
		}
		applyTransform(newMapTransformWith(true, false, map2, new GlobalRefRewriter(this, d)));
	}

	/**
	 * Rebuilds the body in one pass. map2 holds pending stores, from address to value, not yet
	 * written out; map3 maps a Load of an address to the value last stored there and ends as
	 * memoryValuesOut. A pending store is emitted just before the first statement that needs it:
	 * an operand instruction, an assignment to a register it depends on, an aliasing load or
	 * store, a protected store, an always-true or always-false call, or the block end.
	 */
	public void processEntries(ValueIndex k1) {
		OwnerCombiner r = new OwnerCombiner(this);
		Map map2 = new HashMap();
		Map map3 = new HashMap();
		List list = new ArrayList(); // Output list
		for (Statement g : (List<Statement>) statements) {
			if (g instanceof OperandInstruction) {
				flushPending(map2, map3, list, null);
			}

			if (g instanceof Assignment) {
				Assignment ls = (Assignment) g;
				flushAliases(map2, map3, k1, ls.getRegister(), list);

				if (ls.getValue() instanceof Store) {
					Store v = (Store) ls.getValue();
					v.setVoidSize();
					Expression2 d = v.getChild(0);
					Expression2 e12 = v.getChild(1);
					assert !e12.hasFalseResult();

					Load dp = new Load(d.copy());
					dp.addEqualTrait(e12);
					if (program.isProtected(d)) {
						// Protected access: flush and keep the store as it is.
						flushPending(map2, map3, list, d);
						list.add(g);
						continue;
					}
					// A second store to the same address replaces the pending value without
					// emitting the first, so stores to x then x leave one pending store with the
					// later value. A store to a new address first emits pending stores that might
					// alias it, keeping overlapping stores in order.
					if (!map2.containsKey(d)) {
						flushPending(map2, map3, list, d);
					}
					// Known load values are substituted into the stored value before it becomes
					// both the pending store and the known value of a load from d.
					Expression2 replaced = e12.replace2(map3, r);
					map2.put(d, replaced);
					map3.put(dp, replaced);
					continue;
				}

				Expression2 e1 = ls.getValue();
				// A value with a false result is accepted only for a call or a Ternary whose
				// condition has none; anything else throws IllegalArgumentException with the
				// value's text.
				if (e1.hasFalseResult() && !(e1 instanceof FunctionCall)) {
					if (e1 instanceof Ternary) {
						Ternary z = (Ternary) e1;
						assert (!z.getChild(0).hasFalseResult());
					} else
						throw new IllegalArgumentException(e1.toString());
				}

				Expression2 e13 = e1.replace2(map3, r);
				// Find out all loads.
				if (e1.isNormalized()) {
					Set set = new HashSet();
					e13.collectSubexpressions(set);
					for (Expression2 dc1 : (Set<Expression2>) set) {
						if (dc1 instanceof Load) {
							Load dp = (Load) dc1;
							// A load without a known value needs the pending stores to its address first.
							if (!map3.containsKey(dp)) {
								flushPending(map2, map3, list, dp.getChild(0));
							}
						}
					}
				}

				boolean barrier = false;
				// An always-false call emits all stores and clears the known loads after it; an
				// always-true call emits the stores but keeps the known loads.
				if (e1 instanceof FunctionCall) {
					if (e1.isAlwaysFalse()) {
						flushPending(map2, map3, list, null);
						barrier = true;
					} else if (e1.isAlwaysTrue()) {
						flushPending(map2, map3, list, null);
					}
				}

				// Any stores flushed above were appended first, so they precede g in the new body.
				g.rewrite(newMapTransformWith(true, false, map3, r));
				list.add(g);
				if (barrier) {
					// After a barrier call no known load value is kept.
					map3.clear();
				}
				// Known load values that read the written register's group are stale for later loads.
				removeDependentEntries(map3, k1, ls.getRegister());
			} else {
				g.rewrite(newMapTransformWith(true, false, map3, r));
				list.add(g);
			}
		}
		// Stores still pending at the block end are emitted before the new body replaces
		// statements.
		flushPending(map2, map3, list, null);
		this.memoryValuesOut = map3;
		setBody(list);
	}

	/**
	 * Emits each pending store whose address or value depends on a register in the assigned
	 * register's group, before the assignment. Keys are gathered first because emitMove removes
	 * from map.
	 */
	private void flushAliases(Map map, Map values, ValueIndex k1, Register register, List list) {
		// Flush all aliased values.
		if (register != null) {
			VariableSet fe = k1.findGroup(register);
			if (fe != null) {
				Set set = fe.allRegisters;
				List its = new ArrayList();
				for (Map.Entry i : (Set<Map.Entry>) map.entrySet()) {
					if (((Expression2) i.getKey()).dependsOnAny(set) || ((Expression2) i.getValue()).dependsOnAny(set)) {
						its.add(i.getKey());
					}
				}

				while (!its.isEmpty()) {
					Expression2 d1 = (Expression2) its.remove(0);
					emitMove(map, values, list, d1);
				}
			}
		}
	}

	/**
	 * Removes all assignments of the given registers.
	 */
	void removeSetEntries(Set set) {
		for (Iterator it = statements.iterator(); it.hasNext();) {
			Statement g = (Statement) it.next();
			if (g instanceof Assignment) {
				Assignment ls = (Assignment) g;
				// Assignments without a target are kept.
				if (ls.getRegister() != null && set.contains(ls.getRegister())) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Clears the target register of all assignments to the given registers.
	 */
	void clearSetEntries(Set set) {
		for (Statement g : (List<Statement>) statements) {
			if (g instanceof Assignment) {
				Assignment ls = (Assignment) g;
				// Unlike removeSetEntries, the statement stays in the body and only loses its
				// target.
				if (ls.getRegister() != null && set.contains(ls.getRegister())) {
					ls.setRegister((Register) null);
				}
			}
		}
	}

	/** Collects the addresses modified by the expressions of this block. */
	public void collectDependencies() {
		// A new set each call, so addresses from an earlier body do not linger.
		this.modifiedAddresses = new HashSet();
		for (Expression2 e : (List<Expression2>) collectReachable()) {
			e.collectFalseTerms(modifiedAddresses);
		}
	}

	/**
	 * Reuses values already held in registers within the block: map goes from a recorded value to
	 * the register assigned it and goes to replace2 with an ExprMerger. Entries are dropped when a
	 * later value's false terms may alias their true terms, and all after a lone AllExpression
	 * false term. Only non-phi values with no false result and more than one operand by
	 * countOperands(true) are recorded; phi values are never rewritten.
	 */
	public void simplifyEntries() {
		ExprMerger s = new ExprMerger(this);
		Map map = new HashMap();
		for (Statement g : (List<Statement>) statements) {
			if (g instanceof Assignment) {
				Assignment ls = (Assignment) g;
				if (!(ls.getValue() instanceof Phi)) {
					ls.setValue(ls.getValue().replace2(map, s));
				}

				Set set = ls.getValue().getFalseTerms();
				if (set.size() == 1 && set.iterator().next() instanceof AllExpression) {
					// Trash everything.
					map.clear();
				} else if (!set.isEmpty()) {
					for (Iterator it2 = map.entrySet().iterator(); it2.hasNext();) {
						Map.Entry e = (Map.Entry) it2.next();

						// Drop entries that depend on everything or may alias the written terms.
						Set set2 = ((Expression2) e.getValue()).getTrueTerms();
						if (set2.size() == 1 && set2.iterator().next() instanceof AllExpression) {
							it2.remove();
						} else {
							if (AliasAnalysis.anyAlias(set, set2))
								it2.remove();
						}
					}
				}

				// If we retained sufficient info, add the new assignment.
				if (!(ls.getValue() instanceof Phi) && !ls.getValue().hasFalseResult() && ls.getValue().countOperands(true) > 1 ) {
					map.put(ls.getValue(), ls.getRegister());
				}
			} else {
				g.rewrite(newMapTransformWith(true, false, map, s));
			}
		}

		applyToJumps(newMapTransformWith(true, false, map, s));
	}

	@Override
	public String toString() {
		// E.g. index 3 with an address gives Block3 Label= followed by the address text.
		String s = "Block" + index;
		if (address != null) {
			s += " Label=" + address.toString();
		}
		return s;
	}

	public void setStartStackOffset(int i) {
		this.startStackOffset = i;
	}

	public int getStartStackOffset() {
		return startStackOffset;
	}

	/**
	 * The rewriter built from kl for context kx runs over the whole containing function, not only
	 * this block.
	 */
	public void applyFilter(MethodEmitter kl, ProcedureContext kx) {
		Rewriter g = kl.createRewriter(kx);
		function.applyRewriter(g);
	}

	private void checkParameters(MethodSignature z, List list) {
	}

	private List sortAndDedupe(Set set) {
		List its = new ArrayList(set);
		Collections.sort(its, new KeyComparator(this));

		for (int i = 0; i < its.size() - 1; i++) {
			RecognizedParameter km1 = (RecognizedParameter) its.get(i);
			RecognizedParameter km2 = (RecognizedParameter) its.get(i + 1);
			if (km1.getOffset() == km2.getOffset() && km1.getSize().getSize() > km2.getSize().getSize()) {
				// Kick out the second entry; the first one is retained.
				its.remove(i + 1);
				i = -1;
			}
		}
		return its;
	}

	private String movedPushName(int ordinal) {
		return "moved_push" + ordinal;
	}

	/**
	 * Included blocks are skipped; with strict set, a block with no jump flag, return or default
	 * jump throws.
	 */
	@Override
	public void checkJumpCount() {
		if (!isIncluded()) {
			if (!hasJumpTarget() && !hasDefaultJump() && strict) {
				throw new RuntimeException("assertion error: The block " + index + " contains no default jump");
			}
		}
	}

	@Override
	public void transformBlock(BlockContainer container) {
	}

	@Override
	public boolean isIndependent() {
		return !isIncluded();
	}

	/**
	 * Steps: mark references complete, simplify statements and jumps, take out jumps whose
	 * condition is zero and those after a non-final default jump, merge single-predecessor targets
	 * reached only through them, rewrite calls, then mark references again after the changes.
	 */
	public void prepareStatements() {
		invalidateDependents();

		for (Statement g : (List<Statement>) statements) {
			g.simplify();
		}
		for (BlockJump z : (List<BlockJump>) jumps) {
			z.simplify();
		}
		
		ArrayList newJumps = new ArrayList();
		extractDefaultJumps(newJumps);
		moveTrailingJumps(newJumps);
		inlineSingleCallers(newJumps);
		normalizeJumps();
		invalidateDependents();

	}

	/**
	 * Rewrites every statement and every jump through applyTransform with ObriliaCallTransformer.
	 */
	private void normalizeJumps() {
		applyTransform(new SelectiveRewriter(false, false, new ExprRewriter(new ObriliaCallTransformer(this))));
	}

	/**
	 * Applies the handler registered under s only when the callee symbol in child 0 has a
	 * signature named s; the handler gets the arguments without the callee and its result is
	 * simplified. Any other call is returned unchanged.
	 */
	Expression2 inlineCall(String s, FunctionCall dh1) {
		if (program.getSignatureLookup().hasHandler(s) && program.getSignatureFor((Symbol) dh1.getChild(0), true).getName().equals(s)) {
			BuiltinInliner u1 = program.getSignatureLookup().getHandler(s);
			final List list = new ArrayList(dh1.getChildren());
			list.remove(0);
			return u1.apply(list, dh1).simplified();
		} else {
			return dh1;
		}
	}

	/**
	 * A removed jump's target is merged only when no remaining jump of this block leads there and
	 * it has exactly one predecessor.
	 */
	private void inlineSingleCallers(List list) {
		if (!list.isEmpty()) {
			Set set = new HashSet();

			// Targets that are still jumped to from this block.
			for (BlockJump z : (List<BlockJump>) jumps) {
				set.add(z.getTarget());
			}

			// Targets of the removed jumps.
			Set set2 = new HashSet();
			for (BlockJump z : (List<BlockJump>) list) {
				set2.add(z.getTarget());
			}
			for (Integer i : (Set<Integer>) set2) {
				if (!set.contains(i)) {
					if (((BasicBlock3) function.getBlock(i)).predecessors.size() == 1) {
						((BasicBlock3) function.getBlock(i)).mergeInto();
					}
				}
			}
		}
	}

	/**
	 * Order matters: function statements are rewritten with the targets collected from this block,
	 * those targets then become DummyExpr across the function, and only then is the block removed
	 * by id.
	 */
	private void mergeInto() {
		Set set = collectTargets();
		ExprSetTransformer v = new ExprSetTransformer(this, set);
		SelectiveRewriter h = new SelectiveRewriter(false, true, v);

		function.visitStatements(new BlockMergeRewriter(this, h));

		Map map = new HashMap();
		for (Expression2 e : (Set<Expression2>) set) {
			map.put(e, new DummyExpr());
		}
		SubstitutionSimplifier ey = new SubstitutionSimplifier(map);
		function.applyRewriter(new SelectiveRewriter(false, true, new ExprRewriter(ey)));

		function.removeBlockById(getIndex());
	}

	private Set collectTargets() {
		HashSet set = new HashSet();
		new CollectingVisitor2(this, false, set).visitRoutine(this);
		return set;
	}

	/**
	 * At the first default jump that is not last, logs a warning and moves every later jump into
	 * list.
	 */
	private void moveTrailingJumps(List list) {
		for (Iterator it = jumps.iterator(); it.hasNext();) {
			BlockJump z = (BlockJump) it.next();
			if (it.hasNext() && z.isDefault()) {
				LOG.warn("The jump " + z + " in block " + index + " got converted to a default jump after" + " simplification and is not the last jump. Will remove all later jumps.");
				while (it.hasNext()) {
					list.add((BlockJump) it.next());
					it.remove();
				}
				break;
			}
		}
	}

	/**
	 * A jump without a condition stays; i2 is decremented after a removal so the jump shifting
	 * into its slot is checked too.
	 */
	private void extractDefaultJumps(List list) {
		for (int i2 = 0; i2 < jumps.size(); i2++) {
			BlockJump z = (BlockJump) jumps.get(i2);
			Expression2 d1 = z.getCondition();
			if (d1 != null && d1.isValue(0L)) {
				jumps.remove(z);
				i2--;
				list.add(z);
			}
		}
	}

	// Forcefully invalidate all information.
	private void invalidateDependents() {
		// Calls markComplete on every reference CollectingVisitor finds in the block.
		CollectingVisitor m = new CollectingVisitor();
		m.visitBlock(this);
		for (Expression2 e : (Set<Expression2>) m.getAllRefSet()) {
			e.markComplete();
		}
	}

	public void addPushedRegister(int i) {
		pushedRegisters.add(i);
	}

	/**
	 * Changes made by the caller show up in the block.
	 */
	public Set getPushedRegisters() {
		return pushedRegisters;
	}

	private Slot findStackParameter(MethodSignature z, int i) {
		SlotList mf = z.getParams();
		int cnt = 0;
		for (int i2 = 0; i2 < mf.size(); i2++) {
			Slot p = (Slot) mf.get(i2);
			if (p.getLocation().getKind() != OperandKind3.REGISTER) {
				if (cnt == i) {
					return p;
				}
				cnt++;
			}
		}
		throw new RuntimeException("Failed to find the " + i + "-th stack parameter in the parameter list of the function " + z + " in Block L" + index);
	}

	public void checkSignature(MethodSignature z) {
	}

	/**
	 * Rewrites every statement and jump with LoadUnwrapper.
	 */
	public void normalizeEntry() {
		applyTransform(new SelectiveRewriter(false, false, new ExprRewriter(new LoadUnwrapper(this))));
	}

	private void addStackParameters(AsmProgram m, MethodSignature z, int i) {
		MethodSignature z1 = m.getOverride(z);
		if (!z1.isFixed()) {
			SlotList mf = z1.getParams();

			SlotList mf2 = new SlotList();
			mf2.addAll(mf);
			for (int j = 0; j < i; j++) {
				Slot f1 = new Slot(new IntType(Signedness3.UNDEF, 4), new VarRef());
				f1.setName("extraStackPara" + j);
				mf2.add(f1);
			}

			m.setSignatureOverride(z1, new RecordBuilder(z1).addSlots(mf2).build());
			m.commit();
		}
	}

	// Other names Routine calls.
	public void runSimplification() { prepareStatements(); }
	public boolean rewrite(Rewriter g) { return applyTransform(g); }

	/**
	 * A block that returns; NewEntryBlockPass adds a dummy returning path when no block does.
	 */
	public boolean isEntryCandidate() {
		return endsWithReturn();
	}

	@Override
	public boolean isValidEntry() {
		// Block 0 is a valid entry even when included elsewhere.
		return (index == 0) || !isIncluded();
	}

	/**
	 * Adds an unconditional jump to block index + 1, e.g. block 5 to block 6, only when safe and
	 * strict hold and there is no default jump, jump flag or return.
	 */
	public void addTrailingJump(boolean safe) {
		if (safe && !hasDefaultJump() && !hasJumpTarget() && !endsWithReturn() && strict) {
			jumps.add(new BlockJump(null, index + 1));
		}
	}

	/**
	 * One ChangeTracker serves all visits; the body is re-sorted only if some visit changed it.
	 */
	public void visitStatements(StatementVisitor fd1) {
		ChangeTracker fg1 = new ChangeTracker(this);
		for (Statement g : (List<Statement>) statements) {
			fd1.visitStatement(fg1, g);
		}
		if (fg1.isModified()) {
			sortBodyLines();
		}
	}
}
