/*
 * Takes a method out of SSA form. VariableAnalyzer groups SSA registers, and for each group the
 * reads of versions other than the one flowing in are renamed to fresh registers, with a copy
 * inserted after each version's setter. Phi statements are then dropped, every definition and
 * group register is substituted by a plain name, and assignments that became x = x are removed.
 */
package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Leaves SSA form by giving the SSA values plain register names.
 */
public class UndoSsaPass extends DecompilerPass {

	private static final Logger logger = Logger.forClass(UndoSsaPass.class);

	private static final boolean traceEnabled = false;

	private static final boolean checkEnabled = false;

	private int counter;

	public UndoSsaPass() {
		super("undo_ssa", "undo SSA", PassRequirement.STATEMENTS);
	}

	@Override
	public void runPass(ProgressFactory passCount, MethodDecompiler d) {
		ValueIndex index = new VariableAnalyzer(d).analyze();
		for (VariableSet vars : (Set<VariableSet>) index.getGroups()) {
			renameSsaVariable(d, vars);
		}
		// Substitution comes after phi removal, and self-assignments are removed last because
		// renaming can map both sides of a copy to the same register.
		removeMarkedStatements(d);
		Map variableNames = nameVariables(index);
		d.applyRewriter(new SelectiveRewriter(true, false, new SubstitutionSimplifier(variableNames)));
		removeSelfAssignments(d);
	}

	private void removeSelfAssignments(MethodDecompiler m) {
		for (BasicBlock3 bb : (List<BasicBlock3>) m.getBlockList()) {
			for (Iterator it = bb.statements.iterator(); it.hasNext(); ) {
				Statement statement = (Statement) it.next();
				if (!(statement instanceof Assignment)) {
					continue;
				}
				Assignment assignment = (Assignment) statement;
				// Only assignments with a target whose value equals that target are dropped, and
				// removal goes through the iterator.
				if (assignment.getTarget() != null && assignment.getValue().equals(assignment.getTarget())) {
					it.remove();
				}
			}
		}
	}

	private Map nameVariables(ValueIndex index) {
		Map result = new HashMap();
		int i = 0;
		// Definitions get names in sortedDefinitions order; the counter also advances for a
		// result, so the definition after it skips a name.
		for (DefUseInfo var : (SortedSet<DefUseInfo>) index.sortedDefinitions()) {
			String name;
			if (var.isResult) {
				name = "result";
			} else {
				name = nameFor(i);
			}
			Register dest = new Register(name);
			i++;
			result.put(var.variable, dest);
		}
		// Runs second, so a group's register replaces any name the loop above gave to the same
		// expression.
		for (VariableSet vars : (Set<VariableSet>) index.getGroups()) {
			for (Expression2 var : (Set<Expression2>) vars.allRegisters) {
				result.put(var, vars.register);
			}
		}
		return result;
	}

	/**
	 * Two letters in base 25, where first is i / 25 and second is i % 25, so 0 gives aa and 27
	 * gives bc. Above 625 the name is z followed by the number.
	 */
	private String nameFor(int i) {
		if (i > 25 * 25) {
			return "z" + i;
		}
		int first = i / 25;
		int second = i % 25;
		return new String(new char[] { (char) ('a' + first), (char) ('a' + second) });
	}

	public void removeMarkedStatements(MethodDecompiler m) {
		for (BasicBlock3 bb : (List<BasicBlock3>) m.getBlockList()) {
			for (Iterator it1 = bb.statements.iterator(); it1.hasNext(); ) {
				Statement statement = (Statement) it1.next();
				// Statements marked PHI are dropped, and removal through the iterator keeps the
				// walk valid.
				if (statement.getType() == EffectKind.PHI) {
					it1.remove();
				}
			}
		}
	}

	/**
	 * Find all statements where a reference to the variable is set. Record what
	 * the value is used in.
	 */
	public void renameSsaVariable(MethodDecompiler m, VariableSet vars) {
		Set allNames = vars.allRegisters;
		// primeUses maps each variable to its assigning statement, and findUses adds to the same
		// map while walking the blocks, so a later setter overwrites an earlier one.
		Map primeUses = findSetters(m, allNames);
		// dataRefs maps each read variable to the instructions that read it at a point where it is
		// not the value currently flowing in.
		Map dataRefs = findUses(m, vars, false, allNames, primeUses);
		for (Map.Entry entry : (Set<Map.Entry>) dataRefs.entrySet()) {
			Expression2 dataRef = (Expression2) entry.getKey();
			String newName = vars.nextName();
			Register variableExpression = new Register(newName);
			Map names = new HashMap();
			names.put(dataRef, variableExpression);
			SelectiveRewriter h = new SelectiveRewriter(false, false, new SubstitutionSimplifier(names));
			for (Instruction c : (Set<Instruction>) entry.getValue()) {
				c.applyTransform(h);
			}
			Assignment primeUse = (Assignment) primeUses.get(dataRef);
			// Every renamed variable must have a setter, and the copy goes directly behind that
			// setter in its block.
			assert primeUse != null : "Can not find setter of " + dataRef;
			BasicBlock3 block = (BasicBlock3) m.getBlock(blockIndexOf(m, primeUse));
			int start = block.statements.indexOf(primeUse);
			assert start != -1;
			block.statements.add(start + 1, new Assignment(EffectKind.NORMAL, dataRef, variableExpression));
		}
	}

	private Map findUses(MethodDecompiler m, VariableSet varSet, boolean includeDefs, Set variables,
			Map defs) {
		// exitValue is reused here as the value entering a block, and must start empty for each
		// search.
		for (Iterator iterator = m.getBlockList().iterator(); iterator.hasNext(); ) {
			BasicBlock3 bb = (BasicBlock3) iterator.next();
			bb.exitValue = null;
		}
		// Worklist walk from the entry block: a block moves to closedList when it is taken and is
		// never queued again, so each reachable block is processed once.
		Set openList = FileUtils.intsToHashSet(new int[] { m.getEntryIndex() });
		Set closedList = new HashSet();
		HashMap dataRefs = new HashMap();
		while (!openList.isEmpty()) {
			int cb = (int) (Integer) openList.iterator().next();
			BasicBlock3 current = (BasicBlock3) m.getBlock(cb);
			openList.remove(cb);
			closedList.add(cb);
			final Expression2 inValue = current.exitValue;
			// outValue starts as the value entering the block and becomes the target of each
			// assignment to one of the variables.
			Expression2 outValue = inValue;
			int nstatements = current.statements.size();
			for (int i = 0; i < nstatements; i++) {
				Statement statement = (Statement) current.statements.get(i);
				// Uses are collected before the statement's own definition is applied, so a
				// statement that reads and writes a variable sees the previous value.
				collectUse(statement, dataRefs, variables, varSet, outValue, current);
				if (statement instanceof Assignment) {
					Assignment assignment = (Assignment) statement;
					Register node = assignment.getTarget();
					if (variables.contains(node)) {
						outValue = node;
						defs.put(outValue, assignment);
					}
				}
			}
			for (BlockJump jump : (List<BlockJump>) current.jumps) {
				collectUse(jump, dataRefs, variables, varSet, outValue, current);
				int cn = jump.getTarget();
				BasicBlock3 next = (BasicBlock3) m.getBlock(cn);
				// Successors get the block's outgoing value, and when two predecessors bring
				// different values they are joined in an AtLeastOneExpr.
				if (outValue != null) {
					if (next.exitValue != null) {
						if (!next.exitValue.equals(outValue)) {
							next.exitValue = new AtLeastOneExpr(next.exitValue, outValue);
							next.exitValue.canonicalize();
						}
					} else {
						next.exitValue = outValue;
					}
				}
				if (!closedList.contains(cn)) {
					openList.add(cn);
				}
			}
		}
		return dataRefs;
	}

	private static void collectUse(Instruction c, final Map dataRefs, final Set variables, VariableSet vset,
			Expression2 outValue, BasicBlock3 defBlock) {
		if (c instanceof Assignment) {
			Assignment a = (Assignment) c;
			if (a.getValue() instanceof Phi) {
				return;
			}
		}
		CollectingVisitor collector = new CollectingVisitor();
		if (c instanceof BlockJump) {
			collector.visitBlockJump((BlockJump) c);
		} else {
			collector.visitStatement((Statement) c);
		}
		Set codeRefs = new HashSet();
		Set readRefs = new HashSet();
		NodeUtils.intersectInto(collector.getCodeRefSet(), variables, codeRefs);
		NodeUtils.intersectInto(collector.getDataRefSet(), variables, readRefs);
		if (readRefs.size() > 0) {
			// The value flowing in needs no renaming, so it is removed, and each remaining
			// variable read by c gets c added to its set of readers.
			if (outValue != null) {
				readRefs.remove(outValue);
			}
			if (readRefs.size() > 0) {
				for (Expression2 key : (Set<Expression2>) readRefs) {
					if (!dataRefs.containsKey(key)) {
						dataRefs.put(key, new HashSet());
					}
					((Set) dataRefs.get(key)).add(c);
				}
			}
		}
	}

	private int blockIndexOf(MethodDecompiler m, Statement statement) {
		assert statement != null;
		for (BasicBlock3 bb : (List<BasicBlock3>) m.getBlockList()) {
			if (bb.statements.contains(statement)) {
				return bb.getIndex();
			}
		}
		throw new RuntimeException();
	}

	/**
	 * When a variable is assigned more than once, the last assignment in block-list order is kept.
	 */
	private Map findSetters(MethodDecompiler m, Set variables) {
		Map dataRefs = new HashMap();
		for (Iterator iterator = m.getBlockList().iterator(); iterator.hasNext(); ) {
			BasicBlock3 bb = (BasicBlock3) iterator.next();
			for (Statement statement : (List<Statement>) bb.statements) {
				if (statement instanceof Assignment) {
					Assignment assignment = (Assignment) statement;
					Register node = assignment.getTarget();
					if (variables.contains(node)) {
						dataRefs.put(node, assignment);
					}
				}
			}
		}
		return dataRefs;
	}
}
