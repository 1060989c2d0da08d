/*
 * Turns a graph of basic blocks into a tree of nested regions, then tries to turn loop counters
 * into fixed repeat counts. buildRegions rebuilds flat regions from the blocks and merges
 * top-level regions one pattern at a time, as chosen by recognizeOnce, until one top-level region
 * is left. A pattern that edits the block graph throws an exception, and the whole region
 * container is rebuilt from the blocks. recognizeLoops then visits every LoopRegion and rewrites
 * its counter, or records a PASSIVE_ state saying why it could not. The blocks container and the
 * regions field are shared, mutable state, and each rebuild replaces regions.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Transforms the BlockContainer into nested Regions.
 */
public class RegionConstructor {

	private static final Logger LOG = Logger.forClass(RegionConstructor.class);

	/** set to true to enable verbose logging */
	private static final boolean VERBOSE = false;

	/**
	 * Block graph that the rewrites below edit in place; regions are rebuilt from it after every
	 * such edit.
	 */
	private final BlockContainer<BasicBlock> blocks;
	/**
	 * Gives fresh names to the counter, loop-exit selector and control registers created here.
	 */
	final VariableNameGenerator variables;
	/**
	 * ssaForm chooses between phi-based and plain-register rewrites; debugOutput dumps both
	 * containers after every region step.
	 */
	private final boolean ssaForm, debugOutput;

	/** container of the nested regions. */
	BlockContainer<Region> regions;

	/**
	 * Only stores its arguments; regions stays null until execute runs buildRegions.
	 */
	public RegionConstructor(
		BlockContainer<BasicBlock> blocks,
		VariableNameGenerator variables,
		boolean ssaForm,
		boolean debugOutput)
	{
		this.blocks = blocks;
		this.variables = variables;
		this.ssaForm = ssaForm;
		this.debugOutput = debugOutput;
	}

	/**
	 * Regions must exist before loop recognition, because recognizeLoops walks regions and reads
	 * their block ids.
	 */
	public void execute() {
		try {
			ProgressMonitor pm = new ProgressMonitor(15, "RegionConstructor.execute()");
			buildRegions(pm);
			recognizeLoops(pm);
		} catch(Throwable ex) {
			// dump the state before rethrowing
			LOG.error("Caught an Exception while trying to construct regions. Will dump blocks and regions (if available).", ex);
			// The block graph is dumped first because it exists even when region building failed
			// early.
			blocks.dump(System.err, "Final blocks");
			// regions is still null when the failure came before the first RegionBuilder run, for
			// example in findEntryRegion.
			if(regions == null)
				System.err.println("no region container set");
			else
				regions.dump(System.err, "Final regions");
			// The failure is rethrown after the dump, so callers still see it.
			throw FileUtils.asRuntimeException(ex);
		}
	}

	/**
	 * Each pass simplifies the blocks, recomputes dominators and tries every LoopRegion. When a
	 * rewrite changes the block graph and throws, all regions are rebuilt and every loop is tried
	 * again, with a new pass.
	 */
	private void recognizeLoops(ProgressMonitor pm) {
		// deactivate a loop (and recompute everything)
		int loop_deactivations = 0;
		// Allows at most 20 rebuilds; the 21st failure ends in the RuntimeException below.
		while(loop_deactivations < 20) {
			pm.checkDeadline();
			runSimplifier();

			// Dominators are recomputed on each pass because a rebuild may follow moved jumps and
			// new blocks.
			Dominators doms = new Dominators(blocks);
			doms.compute();

			try {
				for(Region r: regions.getBlocks()) {
					if(r instanceof LoopRegion) {
						recognizeForLoop((LoopRegion)r, doms);
					}
				}
				// Reached only when no loop rewrite threw, so each loop has been activated or
				// given a PASSIVE_ state.
				return;
			} catch(DecompileException ex) {
				// The block graph changed under the old regions, so they are discarded and rebuilt
				// before the next pass.
				buildRegions(pm);
				loop_deactivations++;
			}
		}
		throw new RuntimeException("Failed to examine for loops.");
	}

	/**
	 * @param loop the loop region to check
	 * @param doms the dominator tree of the decompiled blocks.
	 */
	private void recognizeForLoop(LoopRegion loop, Dominators doms) throws DecompileException {
		// The inner loop region is a LoopRegion2, whose header block holds the loop condition as
		// its first jump.
		LoopRegion2 region = (LoopRegion2) regions.getBlock(loop.getInnerLoopId());
		Expression2 cond_expr = region.getRegionBlock(true).jumps.get(0).getCondition();

		// createLoopVariables gives the header's first jump the form counter >= repeats, so its
		// negation is the condition to keep iterating. The simplified negation must fold into a
		// CompareExpr, or the cast fails.
		CompareExpr cond = (CompareExpr) new NotExpr(cond_expr).simplified();

		// The compared operands sit at child positions 0 and 2 of the CompareExpr.
		Expression2 a = cond.getChild(0);
		Expression2 b = cond.getChild(2);

		IntConst limit;
		Expression2 passive;
		// The constant may be on either side; the other side becomes the counter candidate.
		if(a instanceof IntConst) {
			limit = (IntConst) a;
			passive = b;
		} else if(b instanceof IntConst) {
			passive = a;
			limit = (IntConst) b;
		} else
			throw new RuntimeException();

		// When the non-constant side is not a plain register, the loop is left as it is, and no
		// state is set.
		if(passive instanceof Register) {
			Register r = (Register) passive;
			// The value index is built fresh from the current blocks, because rewrites of earlier
			// loops in this pass changed statements.
			ValueIndex index = new VariableAnalyzer(blocks).analyze();

			// In SSA form the counter is split into phi operands, so it needs the phi-aware
			// rewrite.
			if(ssaForm)
				rewritePassiveLoop(loop, doms, region, cond, limit, r, index);
			else
				rewriteForLoop(loop, doms, region, cond, limit, r, index);
		}
	}

	/**
	 * Non-SSA rewrite: the one register serves as initial, before-update and after-update value.
	 * It needs exactly one constant initialization, one update of the form passive plus constant,
	 * at most one jump use and no reads after the update. It then moves both statements into the
	 * helper blocks of the loop and activates the loop.
	 */
	private void rewriteForLoop(
		LoopRegion loop,
		Dominators doms,
		LoopRegion2 region,
		CompareExpr cond,
		IntConst limit,
		Register passive,
		ValueIndex index)
	{
		DefUseInfo info = index.getDefinition(passive);
		List<OccurrenceBase> all = info.allReferences();
		StatementExpressionOccurrence init = null, update = null;
		JumpExpressionOccurrence usage = null;
		List<OccurrenceBase> other = new ArrayList<OccurrenceBase>();
		// start and step are only defaults; the asserts below require that both init and update
		// were found.
		long start = 0, step = 1;

		// A constant assignment is the init, and an assignment from passive plus a constant is the
		// update. Other statement uses are kept for the ordering check, and a second jump use
		// rejects the loop.
		for(OccurrenceBase ob: all) {
			if(ob instanceof StatementExpressionOccurrence) {
				StatementExpressionOccurrence see = (StatementExpressionOccurrence) ob;
				// inLhs marks a write to passive, which is either the init or the update.
				if(see.inLhs) {
					Assignment a = (Assignment) see.statement;
					if(a.getSrc() instanceof IntConst) {
						IntConst dc = (IntConst) a.getSrc();
						start = dc.getLongValue();
						assert init == null;
						init = see;
					} else {
						// Any other non-constant assignment to passive must be an AddNode of
						// passive and an IntConst; otherwise the loop stays passive, as
						// rewritePassiveLoop does.
						if(!(a.getSrc() instanceof AddNode)) {
							loop.setState(LoopState.PASSIVE_NON_ADD_UPDATE);
							return;
						}
						AddNode add = (AddNode) a.getSrc();
						assert add.getChildren().size() == 2;

						List<Expression2> children = new ArrayList<Expression2>(add.getChildren());
						// Removing the register leaves the other AddNode operand, which is read as
						// the step.
						if(!children.remove(passive))
							throw new RuntimeException("Failed to remove " + passive + " from " + add);
						IntConst dc = (IntConst) children.get(0);
						step = dc.getRawLongValue();
						assert update == null;
						update = see;
					}
				} else {
					// Reads of passive in ordinary statements; they must all precede the update,
					// see checkUsesBeforeDef.
					other.add(ob);
				}
			} else {
				// Each jump occurrence is counted here; the loop's own condition is the expected
				// single one.
				if(usage != null) {
					loop.setState(LoopState.PASSIVE_USED_IN_MULTIPLE_JUMPS);
					return;
				}
				usage = (JumpExpressionOccurrence) ob;
			}
		}

		assert init != null: "Failed to find initial assignment of " + passive + " in " + all;
		assert update != null: "Failed to find update assignment of " + passive + " in " + all;

		// The update must lie in blocks dominated within the stretch from the hidden start region
		// to the repeat start region.
		if(!isDefinedBefore(update,
			region.getHiddenStartRegionId(),
			region.getRepeatStartRegionId(),
			doms))
		{
			loop.setState(LoopState.PASSIVE_UPDATE_NOT_IN_MAINFLOW);
			return;
		}

		// A read of passive after the update would see the changed value, so such loops are left
		// passive.
		if(!checkUsesBeforeDef(other, update, doms)) {
			loop.setState(LoopState.PASSIVE_USE_OUTSIDE_LOOP);
			return;
		}

		// As in rewritePassiveLoop, a tail-controlled loop is not rewritten: its condition reads
		// the counter after the update, which would then come after the condition. The check comes
		// before the repeat count, which a do-while starting past its limit would make 0 or less.
		if(region.hasTrailingBreak()) {
			loop.setState(LoopState.PASSIVE_TAILCONTROLLED_SSA_UPDATE_PROBLEM);
			return;
		}

		// The repeat count comes from the limit, the start and the step: "< 10" from 0 by 1 gives
		// 10, "<= 10" gives 11, and "< 10" from 3 by 2 gives 4.
		long repeats = limit.getLongValue();
		if(cond.getCondCode().isLessEqual())
			repeats++;
		else
			assert cond.getCondCode().isLess();
		// Integer division rounds down. For example, start 0, step 3 and "< 10" give (10 - 1 - 0)
		// / 3 + 1 = 4, which are the values 0, 3, 6 and 9.
		repeats = (repeats - 1 - start) / step + 1;

		assert repeats > 0;

		// The statements are moved, not dropped: removeAssignment appends each one to the block of
		// the given helper region.
		removeAssignment(init, region.getPreloopRegionId());
		removeAssignment(update, region.getUpdateRegionId());

		// With a single non-SSA register, the same register is passed for all three counter roles.
		loop.activate(repeats, passive, passive, passive);
	}

	/** Rewrites the counter of a loop in SSA form; sets a PASSIVE_xxx state if the loop does not match. */
	private void rewritePassiveLoop(
		LoopRegion loop,
		Dominators doms,
		LoopRegion2 region,
		CompareExpr cond,
		IntConst limit,
		final Register passive,
		ValueIndex index)
		throws DecompileException
	{
		// The definition of passive is the phi that merges the constant initial value with the
		// updated value.
		final DefUseInfo info = index.getDefinition(passive);
		List<OccurrenceBase> all = info.allReferences();
		StatementExpressionOccurrence initial;

		// A trailing break means the repeat check sits at the bottom of the loop, so the phi is
		// found among the reads of passive.
		boolean break_loop = region.hasTrailingBreak();

		// For loops where the condition is evaluated at the loop bottom,
		// search the phi<v1,v2> statement.
		if(break_loop) {
			List<StatementExpressionOccurrence> phi = collectPhiStatements(all);

			assert !phi.isEmpty(): "Did not find phi statement for " + passive + " in " + all;
			if(phi.size() > 1) {
				loop.setState(LoopState.PASSIVE_MULTIPLE_PHI_STATEMENTS);
				return;
			}

			initial = phi.get(0);
		} else {
			// A head-tested loop has one definition of passive, which is taken as the phi
			// assignment.
			initial = info.getSingleDefinition();
			assert initial.statement.isBranch();
		}

		// check
		// v1 = phi<v2, v3, v4 >
		CompositeExpr phi = (CompositeExpr) ((Assignment) initial.statement).getSrc();
		if(phi.childCount() > 2) {
			loop.setState(LoopState.PASSIVE_EXTRA_PHI_INCOMINGS);
			return;
		}

		// TripleOperands orders the phi operands as constant initial value, phi result and updated
		// value; null means that both or neither operand is constant-defined.
		TripleOperands triple = buildPhiUpdate(index, initial);
		if(triple == null) {
			loop.setState(LoopState.PASSIVE_NON_CONSTANT_INITIAL);
			return;
		}
		// After this call, each occurrence list holds only uses, not the defining statements of
		// the phi operands.
		swapUpdateEdges(triple);

		// The loop get activated at the last jump (of loops where the repetition check is at the bottom),
		// or anywhere (loop start, break jumps) for all other types of loops.
		List<OccurrenceBase> activationJumps = break_loop
			? triple.thirdItems
			: triple.secondItems;

		// This only asserts, so without assertions a header with zero or several activation jumps
		// is not stopped here.
		checkActivationJump(region, activationJumps);

		// The constant-defined phi operand's own assignment gives the start value.
		Expression2 init = ((Assignment) triple.firstInfo.statement).getSrc();
		assert init instanceof IntConst;

		// remove the initial assignment
		for(OccurrenceBase op: collectPhiUses(passive, triple.initialVar, triple.afterUpdateVar, triple.firstItems)) {
			removeStatement(op, triple.firstItems);
			removeStatement(op, triple.thirdItems);
		}
		// Any other use of the initial value than the phi makes this assertion fail.
		assert triple.firstItems.size() == 0;

		// The third value's defining statement is the update, expected as before-update value plus
		// a step.
		Expression2 update = ((Assignment) triple.thirdInfo.statement).getSrc();

		if(!(update instanceof AddNode)) {
			loop.setState(LoopState.PASSIVE_NON_ADD_UPDATE);
			return;
		}

		AddNode add = (AddNode) update;
		assert add.getChildren().contains(triple.beforeUpdateVar);
		List<Expression2> children = new ArrayList<Expression2>(add.getChildren());

		// Removing the before-update register from the AddNode operands leaves only the step.
		boolean found = children.remove(triple.beforeUpdateVar);
		assert found;
		assert children.size() == 1;

		Expression2 step = children.get(0);
		if(!(step instanceof IntConst)) {
			loop.setState(LoopState.PASSIVE_NON_CONSTANT_UPDATE);
			return;
		}

		// Both the phi and the update must lie in blocks dominated within the hidden start to
		// repeat start stretch.
		int hidden = region.getRepeatStartRegionId();
		boolean has_init = isDefinedBefore(initial, region.getHiddenStartRegionId(), hidden, doms);
		boolean has_update = isDefinedBefore(triple.thirdInfo,
			region.getHiddenStartRegionId(), hidden, doms);

		if(!(has_init && has_update)) {
			loop.setState(LoopState.PASSIVE_UPDATE_NOT_IN_MAINFLOW);
			return;
		}

		assert hasSingleJump(activationJumps): "No one jump during the loop activation in " + activationJumps;

		long start = ((IntConst) init).getLongValue();
		long increment = ((IntConst) step).getRawLongValue();
		long end = limit.getRawLongValue();

		// For an increasing counter, end becomes the last value the counter still takes. "<" gives
		// limit - 1, and "<=" keeps limit because the increment and decrement cancel. Example:
		// start 0, step 1, "< 10" gives end 9, and repeats = 9 / 1 + 1 = 10.
		if(increment > 0) {
			// make the end value inclusive
			if(cond.getCondCode().isLessEqual()) {
				end ++;
			} else {
				assert cond.getCondCode().isLess(): cond;
			}

			end--;
		} else {
			// A decreasing counter must be compared with ">". Example: start 10, step -1, "> 0"
			// gives end 1 and repeats (1 - 10) / -1 + 1 = 10, which are the values 10 down to 1.
			assert cond.getCondCode().isMore(): cond.getCondCode();
			// ">" gives limit + 1, the last value a decreasing counter still takes
			end++;
		}

		// Adds 1 for head-tested loops. A tail-controlled loop gets 0, but it returns just below
		// before repeats is used.
		int y = break_loop? 0: 1;
		long repeats = (end - start) / increment + y;
		assert repeats > 0;

		// Tail-controlled SSA loops only get a state recorded; their phi and update stay in place.
		if(break_loop) {
			loop.setState(LoopState.PASSIVE_TAILCONTROLLED_SSA_UPDATE_PROBLEM);
			return;
		}

		// A counter going 0, 1, 2 and so on already matches a plain repeat count, so its registers
		// are reused. Any other start or step gets fresh counter registers.
		if(start != 0 || increment != 1) {
			createLoopVariables(loop, region, repeats, triple);
		} else {
			moveLoopJump(loop, region, repeats, triple, passive);
		}
	}

	/**
	 * Asserts that exactly one of the jump occurrences leaves the loop header block.
	 */
	private void checkActivationJump(LoopRegion2 region, List<OccurrenceBase> items) {
		// The header is the region block that getRegionBlock(true) returns, the same block whose
		// first jump holds the loop condition.
		int header = region.getRegionBlock(true).id;
		JumpExpressionOccurrence found = null;
		for(OccurrenceBase op: items)
			if(op instanceof JumpExpressionOccurrence) {
				JumpExpressionOccurrence jop = (JumpExpressionOccurrence) op;
				if(jop.blockId == header) {
					assert found == null;
					found = jop;
				}
			}

		assert found != null;
	}

	/**
	 * Removes the defining occurrences of the phi operands from the occurrence lists.
	 */
	private void swapUpdateEdges(TripleOperands triple) {
		// The phi (secondInfo) reads the first and third values, and the update (thirdInfo) reads
		// the second. So beyond each definition leaving its own list, those two definitions also
		// leave the lists of the values they read. Each removal asserts that the occurrence was
		// there.
		removeStatement(triple.firstInfo, triple.firstItems);

		removeStatement(triple.secondInfo, triple.secondItems);
		removeStatement(triple.thirdInfo, triple.thirdItems);

		removeStatement(triple.secondInfo, triple.firstItems);
		removeStatement(triple.secondInfo, triple.thirdItems);

		removeStatement(triple.thirdInfo, triple.secondItems);
	}

	/**
	 * Used when the counter starts at 0 and steps by 1. It moves the three defining statements
	 * into the helper regions and replaces every use of the updated value by before-update + 1.
	 * When the loop's condition register is the updated value, it first splits a jump into a new
	 * block and throws, so that everything is rebuilt.
	 */
	private void moveLoopJump(LoopRegion loop, LoopRegion2 region,
		long repeats,
		TripleOperands triple,
		Register register)
		throws DecompileException
	{
		// The initial assignment goes before the loop, the phi to the hidden loop start and the
		// update to the update region.
		removeAssignment(triple.firstInfo, region.getPreloopRegionId());
		removeAssignment(triple.secondInfo, region.getHiddenLoopStartRegionId());
		removeAssignment(triple.thirdInfo, region.getUpdateRegionId());

		// The constant 1 is created to match the updated register, so the AddNode gets the same
		// kind and size as the value it replaces.
		IntConst one = InstructionEmitter.constantOf(1L, triple.afterUpdateVar);
		one.matchesSameKind(triple.afterUpdateVar);

		// v2 + 1
		AddNode add = new AddNode(triple.beforeUpdateVar, one);
		add.addEqualTrait(triple.afterUpdateVar);

		Map replacements = new HashMap();

		// v3 <- v2 + 1 in each of the update candidates
		replacements.put(triple.afterUpdateVar, add);

		// The rewriter substitutes the map entries; it is applied to each occurrence separately
		// below.
		SelectiveRewriter eri = new SelectiveRewriter(false, false, new SubstitutionSimplifier(replacements));

		// Every remaining use of the updated value must accept the substitution, or the assertion
		// fails.
		for(OccurrenceBase ob: triple.thirdItems) {
			boolean replaced = ob.matches(eri);
			assert replaced;
		}

		// This case arises when the condition register is the updated value, not the phi result.
		if(register.equals(triple.afterUpdateVar)) {
			LoopRegion2 loop2 = (LoopRegion2) regions.getBlock(loop.getInnerLoopId());

			Region r = (Region) regions.getBlock(loop2.getVisibleLoopStartRegionId());
			BasicBlock start_block = r.getExitRegionBlock();
			assert start_block.jumps.size() == 1;

			// Move the first jump of the activation block and the jump of the
			// loop start into a new block that the loop start jumps to.
			JumpExpressionOccurrence jump_occurrence = findSingleJump(triple.thirdItems);
			BasicBlock jump_block = (BasicBlock) blocks.getBlock(jump_occurrence.blockId);
			assert jump_block.jumps.size() == 2;

			// The new block receives the activation block's first jump, followed by the loop
			// start's only jump as its fall-through.
			BasicBlock tmpblock =  (BasicBlock) blocks.newBlock();
			tmpblock.jumps.add(jump_block.jumps.remove(0));
			tmpblock.jumps.add(start_block.jumps.remove(0));

			// The loop start block is left with one unconditional jump into the new block.
			start_block.jumps.add(new BlockJump(null, tmpblock.id));

			// The block graph changed, so recognizeLoops rebuilds the regions and tries again.
			throw new DecompileException("Moved jump to loop body start");
		} else {
			// The loop is activated with the phi operands in their initial, before-update and
			// after-update roles.
			loop.activate(repeats, triple.initialVar, triple.beforeUpdateVar, triple.afterUpdateVar);
		}
	}

	/**
	 * Expects exactly one jump occurrence in the list and returns it; the checks are assertions.
	 */
	private JumpExpressionOccurrence findSingleJump(List<OccurrenceBase> items) {
		JumpExpressionOccurrence found = null;
		for(OccurrenceBase g: items) {
			if(g instanceof JumpExpressionOccurrence) {
				JumpExpressionOccurrence jon = (JumpExpressionOccurrence) g;
				assert found == null;
				found = jon;
			}
		}
		assert found != null;
		return found;
	}

	/**
	 * Moves the statement of the occurrence into the block of the given region.
	 */
	private void removeAssignment(StatementExpressionOccurrence tso, int i) {
		// tso.blockId names the block that now holds the statement; the removal is checked only by
		// assertion.
		BasicBlock c = (BasicBlock) blocks.getBlock(tso.blockId);
		boolean removed = c.body.remove(tso.statement);
		assert removed;

		// i is a region id, and that region must be a BlockRegion, or addStatementToBlock's cast
		// fails.
		addStatementToBlock(tso.statement, i);
	}

	private boolean hasSingleJump(List<OccurrenceBase> items) {
		int count = 0;
		for(OccurrenceBase op : items) {
			if(op instanceof JumpExpressionOccurrence)
				count++;
		}

		return count == 1;
	}

	/**
	 * Builds a fresh counter that runs 0, 1, 2 and so on up to nmb_repeats. Example: start 2, step
	 * 3, "< 11" gives end 10 and (10 - 2) / 3 + 1 = 3 repeats (2, 5, 8); the new counter exits
	 * when it reaches 3 >= 3. The old counter statements stay in place.
	 */
	private void createLoopVariables(LoopRegion loop, LoopRegion2 region,
		long nmb_repeats,
		TripleOperands replaced)
	{
		// All three original registers must have the same byte size, which the new registers,
		// constants and phi take on.
		int size = replaced.initialVar.size.getBytes();
		assert size == replaced.beforeUpdateVar.size.getBytes();
		assert size == replaced.afterUpdateVar.size.getBytes();

		Register loop_initial = new Register(variables.nextName(NameKind.LOOP_VARIABLE_INITIAL_VALUE));
		loop_initial.addSizeTrait2(size);

		Register loop_before_update = new Register(variables.nextName(NameKind.LOOP_VARIABLE_BEFORE_UPDATE_VALUE));
		loop_before_update.addSizeTrait2(size);

		Register loop_after_update = new Register(variables.nextName(NameKind.LOOP_VARIABLE_AFTER_UPDATE_VALUE));
		loop_after_update.addSizeTrait2(size);


		IntConst zero = InstructionEmitter.constantOf(0L, size);
		IntConst one = InstructionEmitter.constantOf(1L, size);

		// The loop successor jump is of the form
		// index >= n
		IntConst limit = InstructionEmitter.constantOf(nmb_repeats, size);

		// create a new phi statement of the form
		// index = phi<initial, index2>.
		Phi phi = new Phi(loop_initial, loop_after_update);
		phi.addSizeTrait2(size);

		// Create a new index increment of the form
		// index2 = index + 1.
		AddNode add = new AddNode(loop_before_update, one);
		add.addSizeTrait2(size);

		// Exit test is counter >= repeats; recognizeForLoop later negates it back to counter <
		// repeats.
		CompareExpr jump_condition = new CompareExpr(CondCode.SIGNED_MORE_EQUAL, loop_before_update, limit);

		// put the statements into the blocks.
		addStatementToBlock(new Assignment(EffectKind.NORMAL, zero, loop_initial),
			region.getPreloopRegionId());

		addStatementToBlock(new Assignment(EffectKind.PHI, phi, loop_before_update),
			region.getHiddenLoopStartRegionId());

		addStatementToBlock(new Assignment(EffectKind.NORMAL, add, loop_after_update),
			region.getUpdateRegionId());

		// add the compare.
		BasicBlock start = region.getHeaderBlock();

		// Only the condition of the header's first jump is replaced; its target is kept.
		BlockJump b = start.jumps.get(0);
		b.setCondition(jump_condition);
		// Activates the loop with the three new registers in their initial, before-update and
		// after-update roles.
		loop.activate(nmb_repeats, loop_initial, loop_before_update, loop_after_update);
	}

	/**
	 * lp1i must name a BlockRegion; the statement is appended at the end of that region's block
	 * body.
	 */
	private void addStatementToBlock(Statement s, int lp1i) {
		BlockRegion r = (BlockRegion) regions.getBlock(lp1i);
		BasicBlock lg = (BasicBlock) blocks.getBlock(r.getBlockId());
		lg.body.add(s);
	}

	/**
	 * Collects the phi assignments among the items that merge exactly b and c.
	 */
	private List<OccurrenceBase> collectPhiUses(Expression2 initial, Expression2 b, Expression2 c, List<OccurrenceBase> d) {
		List<OccurrenceBase> phiUseStatements = new ArrayList<OccurrenceBase>();

		for(OccurrenceBase p: d) {
			if(p instanceof StatementExpressionOccurrence) {
				StatementExpressionOccurrence cc = (StatementExpressionOccurrence) p;
				if(cc.statement instanceof Assignment) {
					Assignment tt = (Assignment) cc.statement;
					if(tt.getSrc() instanceof Phi) {
						Phi ph = (Phi) tt.getSrc();
						if(ph.getChildren().size() == 2 && ph.getChildren().contains(b) && ph.getChildren().contains(c))
							phiUseStatements.add(p);
					}
				}
			}
		}
		return phiUseStatements;
	}

	private void removeStatement(OccurrenceBase p, List<OccurrenceBase> items) {
		// List.remove drops only the first equal element, and a missing element fails the
		// assertion.
		boolean removed = items.remove(p);
		assert removed: "Failed to find " + p + " in " + items;
	}

	/**
	 * Gathers assignments that read passive and have a phi source; tail-controlled loops expect
	 * exactly one of them.
	 */
	private List<StatementExpressionOccurrence> collectPhiStatements(List<OccurrenceBase> all) {
		List<StatementExpressionOccurrence> phi = new ArrayList<StatementExpressionOccurrence>();
		for(OccurrenceBase ob: all) {
			if(ob instanceof StatementExpressionOccurrence) {
				StatementExpressionOccurrence sep = (StatementExpressionOccurrence) ob;
				// Writes of passive and jump uses are skipped; only phi statements that read the
				// register count.
				if(!sep.inRhs || !(sep.statement instanceof Assignment))
					continue;

				Assignment a = (Assignment) sep.statement;
				if(a.getSrc() instanceof Phi)
					phi.add(sep);
			}
		}
		return phi;
	}

	/** checks if all uses occur before the def occurrence */
	private boolean checkUsesBeforeDef(List<OccurrenceBase> other,
		StatementExpressionOccurrence update,
		Dominators doms)
	{
		// Returns false at the first use that is not before the update; an empty list passes.
		for(OccurrenceBase ob: other) {
			if(!isUseBeforeDef(ob, update, doms))
				return false;
		}

		return true;
	}

	/**
	 * Returns if the use occurs before the definition starts.
	 */
	private boolean isUseBeforeDef(OccurrenceBase use,
		StatementExpressionOccurrence def,
		Dominators doms)
	{
		// Within one block, order is the statement index. An equal index means the same statement,
		// which counts as before.
		if(use.blockId == def.blockId) {
			assert use instanceof StatementExpressionOccurrence;
			StatementExpressionOccurrence so = (StatementExpressionOccurrence) use;
			if(so.statementIndex > def.statementIndex) {
				LOG.warn("Use of " + so + " is not before " + def);
				return false;
			}

			return true;
		}

		// Across blocks, the use block must be post-dominated by the def block, so each path from
		// the use to the exit reaches the update.
		if(!doms.getPostDominatedBlocks(def.blockId).contains(use.blockId)) {
			LOG.warn("Use of " + use + " is not before " + def);
			return false;
		}

		return true;
	}

	/**
	 * An assert variant of the use before def case.
	 */
	private void assertUseBeforeDef(OccurrenceBase use, StatementExpressionOccurrence def,
		Dominators doms)
	{
		if(use.blockId == def.blockId) {
			if(!(use instanceof JumpExpressionOccurrence)) {
				if(use instanceof StatementExpressionOccurrence) {
					StatementExpressionOccurrence so = (StatementExpressionOccurrence) use;
					assert so.statementIndex > def.statementIndex;
				} else {
					assert false;
				}
			}
		} else {
			assert doms.getDominatedBlocks(def.blockId).contains(use.blockId);
		}
	}

	/** checks if the block of the occurrence lies between the start and the end region */
	private boolean isDefinedBefore(OccurrenceBase ob, int start,
		int end,
		Dominators doms)
	{
		return isReachable(start, end, doms, ob.blockId);
	}

	/**
	 * Maps the start region to its entry block and the end region to its exit block. It then asks
	 * Dominators.dominatesWithin about the target block with those bounds.
	 */
	private boolean isReachable(int start, int end, Dominators doms, int target) {
		int start_block = ((Region) regions.getBlock(start)).getEntryRegionBlock().id;
		int end_block = ((Region) regions.getBlock(end)).getExitRegionBlock().id;
		return doms.dominatesWithin(start_block, target, end_block);
	}

	/**
	 * Steps before the loop run once: mark the single returning block, simplify, merge bool-ors
	 * and drop empty blocks. Each outer iteration rebuilds flat regions and merges until one
	 * top-level region is left. A pattern that edits blocks throws, which leads to a simplify and
	 * a new outer iteration.
	 */
	private void buildRegions(ProgressMonitor pm) {
		findEntryRegion();
		runSimplifier();

		mergeBoolOrsAndRemoveEmptyBlocks();

		// The block count at the start scales the guards. With 20 blocks, at most 80 merges per
		// round, fewer than 200 blocks, fewer than 400 merges in all and at most 40 rounds are
		// allowed. These are assertions only.
		int initial_blocks = blocks.getBlocks().size();
		boolean complete = false;
		int sum = 0;
		int iterations = 0;
		while(!complete) {
			regions = new RegionBuilder(blocks).buildRegions();
			runStep();

			int inner = 0;
			try {
				// When one top-level region is left, recognizeOnce is not called; otherwise it
				// either merges something or throws.
				while(topLevelRegions().size() > 1 && recognizeOnce()) {
					runStep();
					inner++;
					sum++;

					// Do -not- allow endless loops!!!
					assert inner <= Math.max(30, 4 * initial_blocks) : "Too many inner loops in RegionConstructor";
					assert blocks.getBlocks().size() < 10 * initial_blocks: "Too many blocks initial=" + initial_blocks + " now=" + blocks.getBlocks().size();
					assert sum < Math.max(40, 20 * initial_blocks): "Too many inner loops " + sum +
						" outer=" + iterations + " inner=" + inner + ".";

					pm.checkDeadline();
				}

				// Reached only when the inner loop stopped because a single top-level region
				// remains.
				assert topLevelRegions().size() == 1;
				complete = true;
			} catch(DecompileException ex) {
				logMessage("got an BlocksChangedException:" + ex.getMessage());
				// The old regions refer to blocks that were changed, so the next outer iteration
				// builds new ones.
				runSimplifier();
			}

			iterations++;
			assert iterations <= Math.max(30, 2 * initial_blocks)
				: "Too many outer loops in RegionConstructor";
		}
	}

	/**
	 * Finds the single returning block and marks it as the exit block.
	 */
	private void findEntryRegion() {
		int exit = -1;
		for(BasicBlock db: blocks.getBlocks()) {
			if(db.endsWithReturn()) {
				assert exit == -1;
				exit = db.id;
			}
		}
		assert exit != -1;
		blocks.setExitBlockId(exit);
	}

	/**
	 * Builds a new list on each call, so callers may attach regions while walking it.
	 */
	private List<Region> topLevelRegions() {
		List<Region> items = new ArrayList<Region>();
		for(Region g: regions.getBlocks())
			if(g.parent == null)
				items.add(g);
		return items;
	}

	/**
	 * Runs the BoolOrMerger and EmptyBlockRemover transforms over the blocks.
	 */
	private void mergeBoolOrsAndRemoveEmptyBlocks() {
		Structurer s = new Structurer(blocks);
		s.runTransforms(new BoolOrMerger(), new EmptyBlockRemover(false));
	}

	/**
	 * Tries to find a single region.
	 */
	private boolean recognizeOnce() throws DecompileException {
		// The first pattern that matches wins, so the order below sets which structure is
		// preferred when several fit.
		logStep("### recognizeOnce");

		if(recognizeComposedLoop())
			return true;

		if(recognizeForLoops())
			return true;

		// The first call only creates loop regions and skips loops with several exit targets; the
		// second call, after branches, also merges such exits.
		if(recognizeMultiExit(true)) {
			return true;
		}

		if(recognizeBranchPair())
			return true;

		if(recognizeMultiExit(false))
			return true;

		if(recognizeSequenceHead()) {
			return true;
		}

		if(recognizeSequence()) {
			return true;
		}

		// Duplicating blocks is tried only outside SSA form.
		if(!ssaForm && recognizeDuplicate()) {
			return true;
		}


		if(recognizeBlockMerge()) {
			return true;
		}

		if(recognizeUnstructured())
			return true;

		// Reached when no pattern applies but more than one top-level region remains.
		throw new RuntimeException("There are some regions which could not be merged. Maybe a loop which has no break?");
	}

	/**
	 * Last try to avoid an unstructured block.
	 */
	private boolean recognizeBlockMerge() throws DecompileException {
		// Runs only when no loops are found (searched with the same bound of 10 as
		// recognizeMultiExit) and at least one if-else region exists.
		StructureAnalyzer ana = new StructureAnalyzer(regions);
		List<LoopRegion3> lr = ana.findLoops(10);
		if(!lr.isEmpty())
			return false;

		List<IfElseRegion> regs = ana.findIfElseRegions();
		if(regs.isEmpty())
			return false;

		// Only the first if-else region is used; the simple ones were already handled by
		// recognizeBranchPair.
		IfElseRegion reg = regs.get(0);
		assert !reg.isSimple();

		Set<Integer> labels = new HashSet<Integer>();
		if(reg.callsJoinRegion())
			labels.add(reg.joinRegionId);

		// Only the first branch with extra incoming edges supplies that region as its label; the
		// other branches supply their first region.
		IfElseBranch extra = null;
		for(IfElseBranch z: reg.branches) {
			if(!z.regionsWithExtraIncoming.isEmpty() && extra == null) {
				labels.add(z.regionsWithExtraIncoming.get(0));
				extra = z;
			} else {
				labels.add(z.regions.get(0));
			}
		}

		// createUnstructuredRegion ends with a throw, so this method never returns normally past
		// this point.
		createUnstructuredRegion(labels, extra.regionsWithExtraIncoming.get(0));
		throw new RuntimeException("Unreached");
	}

	private void createUnstructuredRegion(Set<Integer> labels,
		final int except_for)
		throws DecompileException
	{
		// Each label's position in this list is the index passed with its pending calls.
		final List<Integer> start = new ArrayList<Integer>(labels);

		IrreducibleFixer iff = new IrreducibleFixer(this);

		// Every predecessor of a label region records a pending call, except for except_for.
		for(int i = 0; i < start.size(); i++) {
			int s = start.get(i);
			Region r = (Region) regions.getBlock(s);
			for(int e: r.predecessors)
				if(e != except_for)
					iff.addPendingCall(e, s, i);
		}

		// IrreducibleFixer receives the labels in the same order as the indices recorded above.
		iff.fixIrreducibleFlow(start);
		throw new RuntimeException("Unreached");
	}

	/**
	 * Creates a dispatch block on a one-byte selector: for ids of three regions it jumps to ids[0]
	 * when var == 0, to ids[1] when var == 1, and otherwise to ids[2]. In SSA form the selector
	 * version is defined by a phi of versions 0 up to version - 1.
	 */
	private BasicBlock createPhiBlock(String a, int version, List<Integer> ids) {
		BasicBlock bb2 = (BasicBlock) blocks.newBlock();

		// v0 = phi<0, 1, 2..>
		Register var;
		// Without SSA, the plain register is read as it is, with no phi.
		if(ssaForm) {
			Register target = new Register(a);
			var = new Register(target, version);
			var.addSizeTrait2(1);

			List<Register> items = new ArrayList<Register>();
			for(int i = 0; i < version; i++) {
				Register r = new Register(target, i);
				r.addSizeTrait2(1);
				items.add(r);
			}
			Phi phi = new Phi(items);

			bb2.body.add(new Assignment(EffectKind.PHI, phi, var));
		} else {
			var = new Register(a);
			var.addSizeTrait2(1);
		}
		// jump to the i-th region if var == i, to the last region otherwise
		for(int i = 0; i < ids.size() -1; i++) {
			int r = ids.get(i);
			Region reg = (Region) regions.getBlock(r);

			IntConst dc = InstructionEmitter.constantOf(i, 1);
			Expression2 expr = new CompareExpr(CondCode.EQUAL, var, dc);
			expr.setBoolSize();

			bb2.jumps.add(new BlockJump(expr, reg.getEntryRegionBlock().id));
		}

		// The last region is the unconditional fall-through, so it needs no compare.
		Region reg = (Region) regions.getBlock(ids.get(ids.size() - 1));
		bb2.jumps.add(new BlockJump(null, reg.getEntryRegionBlock().id));

		return bb2;
	}

	/**
	 * Creates a block that sets the one-byte selector to vl and then jumps to block id original.
	 */
	private BasicBlock createSimpleBlock(String a, int version, int vl, int original) {
		BasicBlock bb2 = (BasicBlock) blocks.newBlock();
		IntConst dc = InstructionEmitter.constantOf(vl, 1);

		Register var;
		if(ssaForm) {
			Register target = new Register(a);
			var = new Register(target, version);
		} else {
			var = new Register(a);
		}
		var.addSizeTrait2(1);

		bb2.body.add(new Assignment(EffectKind.NORMAL, dc, var));
		bb2.jumps.add(new BlockJump(null, original));

		return bb2;
	}

	// The names IrreducibleFixer uses.
	BasicBlock makeControlMarker(String a, int version, List<Integer> ids) {
		return createPhiBlock(a, version, ids);
	}

	/**
	 * The argument order of createSimpleBlock is kept unchanged.
	 */
	BasicBlock makeStateAssn(String a, int version, int vl, int original) {
		return createSimpleBlock(a, version, vl, original);
	}

	/**
	 * Passes its arguments straight to patchJump.
	 */
	void patchEdge(Region bb_src, Region bb_target, int target, String tag) {
		patchJump(bb_src, bb_target, target, tag);
	}

	/**
	 * Collects the extra-incoming regions of all if-else regions and offers the block ids of those
	 * that are top-level BlockRegions to the duplicator.
	 */
	private boolean recognizeDuplicate() throws DecompileException {
		StructureAnalyzer a = new StructureAnalyzer(regions);
		List<IfElseRegion> ands = a.findIfElseRegions();
		if(ands.isEmpty())
			return false;

		List<Integer> extra_regions = new ArrayList<Integer>();
		for(IfElseRegion need_all: ands) {
			assert !need_all.isSimple();
			extra_regions.addAll(need_all.getExtraIncomingRegions());
		}

		List<Integer> blocks_ids = new ArrayList<Integer>();
		for(Region r: topLevelRegions()) {
			if(extra_regions.contains(r.id)) {
				if(r instanceof BlockRegion) {
					BlockRegion rb = (BlockRegion) r;
					blocks_ids.add(rb.getBlockId());
				}
			}
		}

		// When the duplicator accepts, the exception makes buildRegions rebuild regions from the
		// blocks.
		BlockDuplicator dup = new BlockDuplicator(1, 2, blocks_ids);
		if(dup.accepts(blocks))
			throw new DecompileException("Duplicate a block");

		return false;
	}

	/**
	 * Wraps the first unstructured subset, in comparator order, into one SpanRegion. The new
	 * region keeps only those outgoing edges of the subset's end region that leave the subset.
	 */
	private boolean recognizeUnstructured() {
		StructureAnalyzer a = new StructureAnalyzer(regions);
		List<UnstructuredRegionSet> sets = a.findUnstructuredSubsets();
		// Sorting fixes which subset is chosen when several are found.
		Collections.sort(sets, new RegionKeyComparator());
		if(sets.isEmpty())
			return false;

		UnstructuredRegionSet set = sets.get(0);

		Region start = (Region) regions.getBlock(set.entryId);
		final Region end = (Region) regions.getBlock(set.exitId);

		// The call edges leaving this unstructured flow graph.
		SortedSet<Integer> out_edges = end.copyOutgoingEdges();

		// The entry and exit regions are attached together with the inner regions.
		Set<Region> allowed = new HashSet<Region>();
		allowed.add(start);
		allowed.add(end);
		for(int s: set.regionIds) {
			allowed.add((Region) regions.getBlock(s));
			out_edges.remove(s);
		}
		// The exit ids of the start and end regions are removed from the outgoing edges.
		out_edges.remove(start.getExitId());
		out_edges.remove(end.getExitId());

		// The SpanRegion starts with no outgoing edges; replaceEdges sets them after the children
		// are attached.
		Region fake = new SpanRegion(new TreeSet<Integer>(), regions,
			blocks, set.entryId, set.exitId, new TreeSet<Integer>(set.regionIds));
		attachRegionSet(fake, allowed);

		fake.replaceEdges(out_edges);
		logMessage("Created an unstructed region: " + fake);
		return true;
	}

	/**
	 * Merges a branch whose condition is the negated condition of a following
	 * loop with trailing break into one region.
	 */
	private boolean recognizeComposedLoop() {
		// Looks for a guard branch that skips a bottom-tested loop. Its start block has two jumps,
		// the second branch goes to the join, the first branch is a LoopRegion2 with a trailing
		// break, and the guard's first condition equals the negation of the loop header's first
		// condition.
		for(Region rn: topLevelRegions()) {
			if(rn instanceof BranchRegion) {
				BranchRegion m = (BranchRegion) rn;
				Region pre = (Region) regions.getBlock(m.getStartRegionId());
				BasicBlock rb = (BasicBlock) blocks.getBlock(pre.getExitBlock().getBlockId());
				// The guard needs exactly two jumps, with its second branch region being the join.
				if(rb.jumps.size() != 2 || m.getRegionIds()[1] != m.getJoinRegionId())
					continue;

				Region next_rn = (Region) regions.getBlock(m.getRegionIds()[0]);
				if(!(next_rn instanceof LoopRegion2))
					continue;

				LoopRegion2 next = (LoopRegion2) next_rn;
				if(!next.hasTrailingBreak())
					continue;

				BasicBlock head = next.getHeaderBlock();
				assert head.jumps.size() == 2;

				// Compares expressions, so both conditions must simplify to the same form.
				if(!rb.jumps.get(0).getCondition().equals(new NotExpr(head.jumps.get(0).getCondition()).simplified()))
					continue;

				// Create a composed region which contains the header and the loop header region.
				SortedSet<Integer> out_edges = m.copyOutgoingEdges();
				// The IfRegion refers to the branch and the loop by id; only the branch region is
				// attached below.
				Region fake = new IfRegion(new TreeSet<Integer>(),
					regions,
					blocks,
					m.id,
					next.id);

				// The loop is one of the branch's regions, so attaching the branch brings the loop
				// along.
				attachRegions(fake, m);
				fake.replaceEdges(out_edges);
				logMessage("Created a composed head controlled loop: " + fake);
				return true;
			}
		}
		return false;
	}

	private boolean recognizeForLoops() {
		// loops whose condition compares against a constant.
		for(Region r: topLevelRegions()) {
			if(r instanceof LoopRegion2) {
				LoopRegion2 lrl = (LoopRegion2) r;
				// Only tail-controlled or post-test loops are wrapped; head-tested LoopRegion2s
				// are skipped.
				if(!lrl.hasTrailingBreak() && !lrl.isPostTestLoop())
					continue;

				BasicBlock header = lrl.getRegionBlock(true);
				Expression2 lr = header.jumps.get(0).getCondition();
				if(!(lr instanceof CompareExpr))
					continue;

				CompareExpr ce = (CompareExpr) lr;
				if(!ce.getCondCode().isRelational())
					continue;

				Expression2 a = ce.getChild(0);
				Expression2 b = ce.getChild(2);
				// Skipped only when neither operand is a constant; the counter is rewritten later,
				// in recognizeLoops.
				if(!(a instanceof IntConst || b instanceof IntConst))
					continue;

				// The LoopRegion wraps the LoopRegion2 and takes its outgoing edges.
				LoopRegion fa = new LoopRegion(lrl.copyOutgoingEdges(),
					regions,
					blocks,
					lrl.id);
				attachRegions(fa, lrl);
				logMessage("Created a for loop: " + fa);

				return true;
			}
		}
		return false;
	}

	/**
	 * Loops are tried in comparator order; the first one that forms a region ends the search.
	 */
	private boolean recognizeMultiExit(boolean best_shot_loops_first) throws DecompileException {
		StructureAnalyzer ana = new StructureAnalyzer(regions);
		List<LoopRegion3> contains_chains = ana.findLoops(10);
		Collections.sort(contains_chains, new RegionSetComparator());

		for(LoopRegion3 ld: contains_chains) {
			logStep("try to work on " + ld);

			// No loop items and no other exit target:
			// let the exit block of the single region jump to its own entry.
			if(ld.getLoopItems() == null) {
				// A single-region linear loop with no exit target gets its exit block pointed back
				// at its own entry block.
				if(ld.getExitRegion() == -1 && ld.getLoopType() == LoopType2.Linear) {
					assert ld.chain.size() == 1;
					Region rs = (Region) regions.getBlock(ld.chain.first());
					rs.getExitBlock().setSuccessor(rs.getEntryRegionBlock().id);
					throw new RuntimeException("Unreached");
				}
			}

			// Loops whose jumps stay within the chain are not turned into loop regions here.
			if(ld.getLoopItems() != null && ld.getLoopType() != LoopType2.JumpsInChain) {
				createLoopRegion(ld);
				return true;
			}

			// The first call skips the rest; the second call goes on only for loops with several
			// exit targets.
			if(best_shot_loops_first || ld.getLoopType() != LoopType2.MultipleExitTargets)
				continue;

			// mergeMultipleExits always throws, so the regions are rebuilt after the merge.
			mergeMultipleExits(ld);
			throw new RuntimeException("Unreached");
		}

		return false;
	}

	/**
	 * Redirects the jump from the exit block of bb_src to the entry block of bb_target to the given target block.
	 */
	private void patchJump(Region bb_src, Region bb_target, int target, String tag) {
		// Region ids are turned into block ids: the jump leaving bb_src's exit block toward
		// bb_target's entry block now goes to block target.
		int original = bb_target.getEntryBlock().getBlockId();
		int patch = bb_src.getExitBlock().getBlockId();

		BasicBlock source = (BasicBlock) blocks.getBlock(patch);
		int cnt = 0;
		// Every matching jump is retargeted; the assertion then requires that exactly one matched.
		for(BlockJump bj: source.jumps) {
			if(bj.getTarget() == original) {
				logStep("patching in block " + source.id + " the jump from " + original + " to " + target + " msg=" + tag);
				bj.setTarget(target);
				cnt++;
			}
		}
		assert cnt == 1: "Found " + cnt  + " jumps but expected one jump to block " + original + " in the jumps of block " + source.id + " (exit block of region " + bb_src.id + ")";
	}

	private void patchJumpTo(Region bb_src, Region bb_target, Region dest, String tag) {
		patchJump(bb_src, bb_target, dest.getEntryBlock().getBlockId(), tag);
	}

	/** creates a new block region that jumps to the entry of the given region. */
	private BlockRegion createLoopEntry(Region head) {
		// Each helper is an empty block whose only jump goes to head's entry block, so helpers can
		// be chained into fixed entry points.
		BasicBlock block = (BasicBlock) blocks.newBlock();
		block.jumps.add(new BlockJump(null, head.getEntryBlock().getBlockId()));

		runSimplifier();

		// The new BlockRegion's outgoing edges are just head.id.
		return new BlockRegion(FileUtils.intsToSortedSet(new int[]{ head.id }), regions, blocks, block.id);
	}

	private void redirectCallers(Region old, Region new_region, Set<Integer> allowed_callers, String tag) {
		int cnt = 0;
		for(int caller: old.predecessors) {
			if(caller == old.id || allowed_callers.contains(caller))
				continue;
			Region r = (Region) regions.getBlock(caller);
			patchJumpTo(r, old, new_region, tag);
			cnt++;
		}

		assert cnt > 0 || regions.getEntryBlockId() == old.id: "Did not found any other callers of " + old.id + " in called=" + old.predecessors + " excluding " + allowed_callers;
	}

	/** may create multiple jumps to the same region. */
	private void mergeMultipleExits(LoopRegion3 ld) throws DecompileException {
		// Sends every exit of the loop chain through one dispatcher. Each exit target gets a
		// setter block that stores its index and jumps to the dispatcher, which compares the
		// selector and jumps on. Example: targets 7, 9 and 12 get indices 0, 1 and 2, and the
		// dispatcher jumps to 7 on 0, to 9 on 1 and otherwise to 12.
		BasicBlock block = (BasicBlock) blocks.newBlock();

		List<RegionEntry> items = new ArrayList<RegionEntry>();

		// The TreeSet fixes the order of the targets, so the indices follow the ascending region
		// ids.
		for(int r: new TreeSet<Integer>(ld.outgoingTargets)) {
			items.add(new RegionEntry(r, (Region) regions.getBlock(r)));
		}

		// The selector is a 4-byte register.
		Register target = new Register(variables.nextName(NameKind.LOOP_EXIT_VARIANT));
		target.addSizeTrait2(4);

		final Register condition_var;
		// In SSA form each setter defines version i, and the dispatcher merges versions 0 to n-1
		// into version n.
		if(ssaForm) {
			List<Register> items2 = new ArrayList<Register>();
			for(int i = 0; i < items.size(); i++) {
				Register r = new Register(target, i);
				r.addSizeTrait2(4);
				items2.add(r);
			}
			Phi phi = new Phi(items2);
			phi.addSizeTrait2(4);

			condition_var = new Register(target, items2.size());
			block.body.add(new Assignment(EffectKind.PHI, phi, condition_var));
		} else {
			condition_var = target;
		}

		// The last target is the fall-through, so n targets need only n-1 compares.
		for(int i = 0; i < items.size(); i++) {
			int r = items.get(i).region.getEntryBlock().getBlockId();

			Expression2 cond;
			if(i == items.size() - 1) {
				cond = null;
			} else {
				IntConst c = InstructionEmitter.constantOf(i, 4);
				cond = new CompareExpr("==", condition_var, c);
			}
			block.jumps.add(new BlockJump(cond, r));
		}

		int old_size = items.size();

		// The setter blocks are created after the dispatcher, so they can jump to its id.
		for(int i = 0; i < old_size; i++) {
			RegionEntry r = items.get(i);
			r.block = (BasicBlock) blocks.newBlock();

			Register target_var;
			if(ssaForm) {
				target_var = new Register(target, i);
				target_var.addSizeTrait2(4);
			} else {
				target_var = target;
			}

			IntConst varid = InstructionEmitter.constantOf(i, 4);
			r.block.body.add(new Assignment(EffectKind.NORMAL, varid, target_var));
			r.block.jumps.add(new BlockJump(null, block.id));
		}

		// Each chain region's exit block is redirected from every exit target's entry block to
		// that target's setter block.
		for(int r: ld.chain) {

			Region src = (Region) regions.getBlock(r);

			for(RegionEntry re: items) {
				int target_id = re.region.getEntryBlock().getBlockId();
				int source_id = re.block.id;

				src.getExitBlock().replaceSuccessor(target_id, source_id);
			}
		}

		logMessage("Merged multiple exits of " + ld);
		// The block graph changed, so the exception leads to a full region rebuild.
		throw new DecompileException("Merged multiple exits of " + ld);
	}

	/**
	 * Normalizes the jumps of the loop items, classifies each item, and builds helper entry blocks
	 * around the loop. It then redirects incoming edges, breaks and continues through them and
	 * wraps everything in a LoopRegion2. Several steps throw instead, when they had to change
	 * blocks first.
	 */
	private void createLoopRegion(LoopRegion3 ld) throws DecompileException {
		List<LoopItem2> loopItems = ld.getLoopItems();
		int liChainOrTarget = ld.getOrderedRegions().get(0);
		assert liChainOrTarget == loopItems.get(0).mainRegion;
		// Puts each item's jump to the next item in last place, which classifyLoopItem requires.
		simplifyJumps(loopItems);
		// Throws when any exit block had more than two jumps, so the split blocks get regions of
		// their own first.
		splitLoopJumps(loopItems);

		List<LoopItem> new_items = new ArrayList<LoopItem>();
		for(int i = 0; i < loopItems.size(); i++) {
			LoopItem2 item = loopItems.get(i);
			Region rh = (Region) regions.getBlock(item.mainRegion);
			BasicBlock rlast = rh.getExitRegionBlock();

			boolean last = i == loopItems.size() - 1;
			// The modulo makes the last item's next item the first one.
			LoopItem2 next2 = loopItems.get((i + 1) % loopItems.size());

			LoopItemType type = classifyLoopItem(ld, liChainOrTarget, rlast, item, next2, last);
			// Last item of a tail-controlled loop, which leaves toward the loop exit and has no
			// break region of its own.
			if(last && type == LoopItemType.WITH_BREAK && item.breakRegion == -1) {
				assert rlast.jumps.size() == 2;
				assert rh.successors.contains(liChainOrTarget);

				// extract all jumps of this block into a new block.
				if(rh.needsTransform()) {
					// Its two jumps move into an isolated block, and the old exit block falls
					// through into it.
					BasicBlock extract_jumps = (BasicBlock) blocks.newBlock();
					extract_jumps.jumps.addAll(rlast.jumps);
					extract_jumps.setCallIsolated(true);

					rlast.jumps.clear();
					rlast.jumps.add(new BlockJump(null, extract_jumps.id));

					throw new DecompileException("Extracted jumps of last loop item of tail controlled loop");
				}
			}


			// The extra region is the break region for break items and the continue region for all
			// others, -1 when there is none.
			new_items.add(new LoopItem(item.mainRegion, type, type == LoopItemType.WITH_BREAK? item.breakRegion: item.continueRegion));
		}

		// Collected before the helpers exist, so only the loop's original regions count as moved.
		Set<Region> moved = collectLoopBlocks(ld);

		Region main = (Region) regions.getBlock(new_items.get(0).mainRegion);

		// Chain of entry helpers: exitPoint jumps to loopBody, loopBody to loopHead and loopHead
		// to main.
		BlockRegion loopHead = createLoopEntry(main);
		BlockRegion loopBody = createLoopEntry(loopHead);
		BlockRegion exitPoint = createLoopEntry(loopBody);

		// incoming sources are redirected to this loop; a continue region moved into the loop is
		// left to redirectContinues
		for(int incoming: ld.incomingSources) {
			// An incoming source id of 9999 is skipped.
			if(incoming == 9999)
				continue;
			Region in = (Region) regions.getBlock(incoming);
			if(moved.contains(in))
				continue;
			// Outside callers now enter through exitPoint instead of jumping to main directly.
			patchJumpTo(in, main, exitPoint, "incoming sources");
		}

		// Continue chain: continueBlock2 jumps to continueBlock, which jumps to loopBody.
		BlockRegion continueBlock = createLoopEntry(loopBody);
		BlockRegion continueBlock2 = createLoopEntry(continueBlock);

		// -1 means the loop has no known exit target yet, so no exit helper is created.
		final int original_exit_target = ld.getExitRegion();
		final BlockRegion loopExitBlock;
		final int loopExitSource;
		final SortedSet<Integer> outgoing;
		// Breaks are redirected to a helper block that jumps to the exit region, so the loop
		// region has a single exit.
		if(original_exit_target != -1) {
			// There was an outer break/ exit target so we also add an exit block.

			Region exit_region = (Region) regions.getBlock(original_exit_target);
			loopExitBlock = createLoopEntry(exit_region);
			redirectBreaks(new_items, exit_region, loopExitBlock);

			loopExitSource = loopExitBlock.getExitId();
			outgoing = FileUtils.intsToSortedSet(new int[]{ exit_region.getExitId() });
		} else {
			// We do not know yet where the end of the loop leads to,
			// therefore, no outgoing nodes are assigned yet.
			loopExitBlock = null;
			loopExitSource = -1;
			outgoing = new TreeSet<Integer>();
		}

		// Continues and the last item's back edge are redirected after the breaks, so a jump to
		// the loop start also goes through continueBlock2.
		redirectContinues(new_items, (Region) regions.getBlock(liChainOrTarget), continueBlock2);

		// The LoopRegion2 records the ids of all helper regions for later rewrites, such as the
		// counter statements placed by createLoopVariables.
		LoopRegion2 fake = new LoopRegion2(new TreeSet<Integer>(), regions, blocks,
			new_items, exitPoint.id, loopBody.id, loopHead.id, continueBlock2.id,
			continueBlock.id, loopExitSource);

		Set<Region> region_set = new HashSet<Region>(moved);
		region_set.addAll(Arrays.asList(loopHead, loopBody, exitPoint,
			continueBlock2, continueBlock));

		if(loopExitBlock != null)
			region_set.add(loopExitBlock);

		attachRegionSet(fake, region_set);

		// Outgoing edges are set only after attaching, because attaching renames edges in
		// top-level regions.
		fake.replaceEdges(outgoing);
		runSimplifier();
		logMessage("Created a loop region: " + fake + " for " + ld);
	}

	/**
	 * Collects each item's main region plus any break or continue region, if one is named.
	 */
	private Set<Region> collectLoopBlocks(LoopRegion3 ld) {
		Set<Region> moved = new HashSet<Region>();
		for(LoopItem2 li: ld.getLoopItems()) {
			moved.add((Region) regions.getBlock(li.mainRegion));
			if(li.hasBreak && li.breakRegion != -1)
				moved.add((Region) regions.getBlock(li.breakRegion));

			if(li.hasContinue && li.continueRegion != -1)
				moved.add((Region) regions.getBlock(li.continueRegion));
		}
		return moved;
	}

	/** redirects the break jumps of the loop items to the loop exit block */
	private void redirectBreaks(List<LoopItem> new_items, Region exit_region, BlockRegion loopExitBlock) {
		// Only break items are patched; the source is the extra region when set, otherwise the
		// main region.
		for(LoopItem o: new_items) {
			if(o.type == LoopItemType.WITH_BREAK) {
				// Patches the source's jump into the exit region so it goes to the exit helper
				// instead.
				Region source = (Region) regions.getBlock(o.extraRegion == -1? o.mainRegion: o.extraRegion);
				patchJumpTo(source, exit_region, loopExitBlock, "breaks");
			}
		}
	}

	/** redirects the continue jumps and the jump of the last loop item to the continue block */
	private void redirectContinues(List<LoopItem> new_items, Region start_region, Region continueBlock2) {
		assert new_items.size() > 0;
		// A one-item loop must be a plain break item with no extra region.
		if(new_items.size() == 1) {
			assert new_items.get(0).type == LoopItemType.WITH_BREAK;
			assert new_items.get(0).extraRegion == -1;
		}

		for(LoopItem o: new_items) {
			if(o.type != LoopItemType.WITH_CONTINUE)
				continue;

			Region source = (Region) regions.getBlock(o.extraRegion == -1? o.mainRegion: o.extraRegion);
			patchJumpTo(source, start_region, continueBlock2, "continues");
		}

		// The last item's main region jumps back to the loop start; its jump is redirected like a
		// continue.
		LoopItem o = new_items.get(new_items.size() - 1);
		Region source = (Region) regions.getBlock(o.mainRegion);
		patchJumpTo(source, start_region, continueBlock2, "continues");
	}

	/**
	 * Moves the jump to the next loop item of each exit block to the last position.
	 * @param loopItems
	 */
	private void simplifyJumps(List<LoopItem2> loopItems) {
		// Repeats retargetJump on each item until no earlier jump goes to the next item.
		for(int i = 0; i < loopItems.size(); i++) {
			LoopItem2 item = loopItems.get(i);
			Region region = (Region) regions.getBlock(item.mainRegion);
			BasicBlock block = region.getExitRegionBlock();
			// Let the jump go to the next of the loop items.
			while(retargetJump(block, loopItems.get((i + 1) % loopItems.size())))
				{}
		}
	}

	/**
	 * Returns true after one splitJumps call on the first non-last jump that leads to the next
	 * item's region.
	 */
	private boolean retargetJump(BasicBlock block, LoopItem2 it) {
		for(int i = 0; i < block.jumps.size(); i++) {
			BlockJump jump = block.jumps.get(i);
			Region r = findRegionById(jump.getTarget());

			// "item" is reached when not jumping from this block.
			boolean fall_through = i == block.jumps.size() - 1;
			// The jump targets are compared as top-level regions, through findRegionById.
			if(it.mainRegion == r.id && !fall_through) {
				BlockRegion.splitJumps(block, i, block.jumps.size() - 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits exit blocks with more than two jumps into a chain of blocks with two jumps each.
	 * @param loopItems
	 */
	private void splitLoopJumps(List<LoopItem2> loopItems) throws DecompileException {
		// Example: jumps J1, J2, J3, J4 become: the block keeps J1 and a jump to B1; B1 has J2 and
		// a jump to B2; B2 has J3 and J4.
		boolean fix = false;
		for(LoopItem2 item: loopItems) {
			Region rh = (Region) regions.getBlock(item.mainRegion);
			BasicBlock rlast = rh.getExitRegionBlock();

			if(rlast.jumps.size() > 2) {
				List<BlockJump> all = new ArrayList<BlockJump>(rlast.jumps);
				rlast.jumps.clear();

				BasicBlock last = rlast;
				// The new blocks receive their jumps in the original order; only the last two stay
				// together.
				while(all.size() > 2) {
					last.jumps.add(all.remove(0));
					BasicBlock more = (BasicBlock) blocks.newBlock();
					last.jumps.add(new BlockJump(null, more.id));

					last = more;
				}

				assert all.size() == 2;
				last.jumps.addAll(all);

				fix = true;
			}
		}
		// Throws once after all items are split, so regions are rebuilt for the new blocks.
		if(fix)
			throw new DecompileException("Split jumps of loop into separate blocks");
	}

	/**
	 * Checks by assertion that the last jump continues the loop. With two jumps, the first jump's
	 * target decides between break and continue; with one jump, the item just flows on.
	 */
	private LoopItemType classifyLoopItem(LoopRegion3 ld,
		int liChainOrTarget, BasicBlock rlast,
		LoopItem2 item, LoopItem2 next_item, boolean last)
	{
		// Only one or two jumps are expected; splitLoopJumps has already cut longer lists.
		assert rlast.jumps.size() == 1 || rlast.jumps.size() == 2;
		int last_jump = ((BlockJump) rlast.jumps.get(rlast.jumps.size() - 1)).getTarget();
		Region last_jump_region = findRegionById(last_jump);

		if(last) {
			int next = last_jump_region.id;
			assert next == liChainOrTarget: "Last jump of block " + rlast.id + " does not go to the loop start";
		} else {
			assert last_jump_region.id == next_item.mainRegion: "Last jump of block " + rlast.id + " does not go to next loop item";
		}

		// A missing break region means the loop exit, and a missing continue region means the loop
		// start.
		if(rlast.jumps.size() == 2) {
			int break_region = item.breakRegion == -1? ld.getExitRegion(): item.breakRegion;
			int continue_region = item.continueRegion == -1? liChainOrTarget: item.continueRegion;

			BlockJump j = rlast.jumps.get(0);
			int blk = findRegionById(j.getTarget()).id;
			if(item.hasBreak && blk == break_region) {
				return LoopItemType.WITH_BREAK;
			}

			if(item.hasContinue && blk == continue_region) {
				return LoopItemType.WITH_CONTINUE;
			}

			assert false: "Unknown case for non last jump " + j + " in block " + rlast.id + " in " + ld + " loopItem = "  + item + " target region = " + blk;
		}

		// Reached by exit blocks with a single jump.
		return LoopItemType.NORMAL_FLOW_TO_NEXT;
	}

	/**
	 * Scans all regions for the BlockRegion holding the block id and takes the last match. It then
	 * climbs parent links to the top-level region that contains it.
	 */
	private Region findRegionById(int block) {
		Region lastReturnBlock = null;
		for(Region lb: regions.getBlocks()) {
			if(lb instanceof BlockRegion) {
				BlockRegion taq = (BlockRegion) lb;
				if(taq.getBlockId() == block) {
					lastReturnBlock = taq;
				}
			}
		}

		assert lastReturnBlock != null: "Did not found a block with id " + block;

		Region last = lastReturnBlock;
		// A block already nested several levels deep resolves to its outermost region.
		while(last.parent != null)
			last = last.parent;
		return last;
	}

	/**
	 * Merges the first simple if-else pattern into a BranchRegion. It first fixes the successors
	 * of the start's exit block and the predecessors of the join's entry block, then attaches all
	 * regions of the pattern.
	 */
	private boolean recognizeBranchPair() throws DecompileException {
		StructureAnalyzer a = new StructureAnalyzer(regions);
		List<IfElseRegion> branchRegions = a.findIfElseRegions();

		List<IfElseRegion> simple = new ArrayList<IfElseRegion>();
		for(IfElseRegion lc: branchRegions) {
			if(lc.isSimple())
				simple.add(lc);
		}

		if(simple.isEmpty())
			return false;

		// Only one pattern is merged per call; the remaining ones are found again after the next
		// step.
		IfElseRegion needs_simple = simple.get(0);

		Region branch_0 = (Region) regions.getBlock(needs_simple.startRegionId);
		Region join = (Region) regions.getBlock(needs_simple.joinRegionId);

		Set<Integer> branch_blocks = blockIdsToEntries(needs_simple.getBranchRegions());
		// The start's exit block gets the branch entry blocks and the join entry block, and
		// callsJoinRegion tells whether it jumps to the join directly.
		branch_0.getExitBlock().setSuccessors(branch_blocks,
			entryBlockOf(needs_simple.joinRegionId),
			needs_simple.callsJoinRegion());

		// Predecessors of the join's entry block are the branches' exit blocks, plus the start's
		// exit block when it jumps to the join directly.
		Set<Integer> joined_labels = blockIdsToIndices(needs_simple.getBranchRegions());
		if(needs_simple.callsJoinRegion())
			joined_labels.add(blockIndexOf(needs_simple.startRegionId));


		join.getEntryBlock().setPredecessors(joined_labels);

		// Maps each jump of the start's exit block to the region it enters, in jump order.
		int[] branchRegions1 = jumpTargets(needs_simple);

		// The join's outgoing edges become the outgoing edges of the whole branch region.
		SortedSet<Integer> out_edges = join.copyOutgoingEdges();

		BranchRegion mainRegion = new BranchRegion(branch_0.copyOutgoingEdges(), regions, blocks,
			needs_simple.startRegionId, needs_simple.joinRegionId, branchRegions1);

		Set<Region> allowed = new HashSet<Region>();
		for(int l: needs_simple.getRegionIds())
			allowed.add(regions.getBlock(l));

		attachRegionSet(mainRegion, allowed);
		// An edge back to the start region is renamed to the new BranchRegion, which now contains
		// the start.
		replaceInSet(out_edges, mainRegion, needs_simple.startRegionId);

		logMessage("constructed " + mainRegion + " for " + needs_simple);
		return true;
	}

	/**
	 * Renames an edge to startRegionId into an edge to mainRegion, then sets the region's outgoing
	 * edges.
	 */
	private void replaceInSet(SortedSet<Integer> out_edges, Region mainRegion,
		int startRegionId)
	{
		// An edge back to the merged start would otherwise point at a region that is now a child.
		if(out_edges.contains(startRegionId)) {
			out_edges.remove(startRegionId);
			out_edges.add(mainRegion.id);
		}

		mainRegion.replaceEdges(out_edges);
	}

	/**
	 * Example: if the start's exit block jumps to the entry of branch region 5 and then to the
	 * entry of join region 8, the result is {5, 8}.
	 */
	private int[] jumpTargets(IfElseRegion bx) {
		assert bx.isSimple();

		Map<Integer, Integer> inverse_map = new HashMap<Integer, Integer>();
		for(IfElseBranch bc: bx.branches) {
			assert bc.regions.size() == 1;
			Integer reg = bc.regions.get(0);
			inverse_map.put(entryBlockOf(reg.intValue()), reg);
		}

		// The join is mapped too, because a simple branch may jump straight to it.
		inverse_map.put(entryBlockOf(bx.joinRegionId), bx.joinRegionId);

		BasicBlock start = (BasicBlock) blocks.getBlock(blockIndexOf(bx.startRegionId));
		int[] jumps = new int[start.jumps.size()];
		for(int i = 0; i < start.jumps.size(); i++) {
			BlockJump source = start.jumps.get(i);
			// Each jump target must be the entry block of a branch or of the join.
			jumps[i] = inverse_map.get(source.getTarget());
		}
		return jumps;
	}

	/**
	 * id of the exit block of the region.
	 * */
	private int blockIndexOf(int startRegionId) {
		Region rp = (Region) regions.getBlock(startRegionId);
		return rp.getExitRegionBlock().id;
	}

	private Set<Integer> blockIdsToEntries(Set<Integer> regions2) {
		Set<Integer> ll = new HashSet<Integer>();
		for(int l: regions2)
			ll.add(entryBlockOf(l));
		return ll;
	}

	private Set<Integer> blockIdsToIndices(Set<Integer> regions2) {
		Set<Integer> ll = new HashSet<Integer>();
		for(int l: regions2)
			ll.add(blockIndexOf(l));
		return ll;
	}

	/** returns the id of the entry block of the region */
	private int entryBlockOf(int reg) {
		Region r = (Region) regions.getBlock(reg);
		return r.getEntryBlock().getBlockId();
	}

	/**
	 * Both helpers log only when VERBOSE is true; callers still build the message strings.
	 */
	private void logStep(String string) {
		if(VERBOSE)
			LOG.debug(string);
	}

	private void logMessage(String string) {
		if(VERBOSE)
			LOG.info(string);
	}

	/**
	 * Tries to grow a top-level sequence, first at its head and then at its tail.
	 */
	private boolean recognizeSequenceHead() {
		for(Region r: topLevelRegions()) {
			if(r instanceof SequenceRegion) {
				SequenceRegion seq = (SequenceRegion) r;
				if(prependToSequence(seq))
					return true;

				if(appendToSequence(seq))
					return true;
			}
		}

		return false;
	}

	/**
	 * When a sole successor is returned, it is added as the last member, and its outgoing edges
	 * become the sequence's.
	 */
	private boolean appendToSequence(SequenceRegion seq) {
		Region next = regions.getSoleSuccessorChecked(seq.id);

		if(next != null) {
			// Append the region to the sequence.
			assert next.parent == null;

			logMessage("append " + next.id + " to " + seq);
			SortedSet<Integer> out_edges = next.copyOutgoingEdges();

			attachRegions(seq, next);
			seq.regionIds.add(next.id);
			// Here the start id and the new id are the same sequence, so replaceInSet only sets
			// the edges.
			replaceInSet(out_edges, seq, seq.id);
			return true;
		}
		return false;
	}

	private boolean prependToSequence(SequenceRegion seq) {
		// Prepends only when the sequence has one caller, and that caller jumps only to the
		// sequence.
		if(seq.predecessors.size() == 1) {
			Region pre = (Region) regions.getBlock(seq.predecessors.first());
			assert pre.parent == null;

			if(pre.successors.size() == 1) {
				logMessage("prepend " + pre.id + " to " + seq);
				// Include the previous region as start of the sequence.
				SortedSet<Integer> out_edges = seq.copyOutgoingEdges();

				attachRegions(seq, pre);
				// The new member goes to index 0 so the member order follows control flow.
				seq.regionIds.add(0, Integer.valueOf(pre.id));
				seq.replaceEdges(out_edges);
				return true;
			}
		}

		return false;
	}

	/**
	 * Merges the first top-level region that has a sole successor with that successor into a new
	 * two-member sequence.
	 */
	private boolean recognizeSequence() {
		for(Region r: topLevelRegions()) {
			Region n_n = (Region) regions.getSoleSuccessorChecked(r.id);
			if(n_n != null) {
				// do one pairwise merging
				assert n_n.parent == null;

				// The successor's edges are copied before attaching, since attaching renames edges
				// in top-level regions.
				SortedSet<Integer> out_edges = n_n.copyOutgoingEdges();

				Region fa = new SequenceRegion(n_n.copyOutgoingEdges(),
					regions, blocks, r.id, n_n.id);
				attachRegions(fa, r, n_n);
				// An edge from the successor back to r becomes a self edge of the new sequence.
				replaceInSet(out_edges, fa, r.id);

				logMessage("create sequence from region " + r.id + " and "
						+ n_n.id + ": " + fa);

				return true;
			}
		}
		return false;
	}

	/**
	 * Parents are set before edges are renamed, so topLevelRegions no longer lists the children
	 * and only other top-level regions get their edges changed.
	 */
	private void attachChildren(Region r, Collection<Region> children) {
		for(Region c: children) {
			assert c.parent == null: "The region " + c + " has already parent and so can't be a child of " + r;
			c.parent = r;
			r.children.add(c);
		}

		// outgoing edges
		for(Region c: children) {
			// Any top-level region that called a child now calls the new parent instead.
			replaceOutgoingEdge(c.id, r.id);
		}

		// When the container's entry or exit was a child, the parent takes its place.
		for(Region c: children) {
			if(regions.getEntryBlockId() == c.id)
				regions.setEntryBlockId(r.id);

			if(regions.getExitBlockId() == c.id)
				regions.setExitBlockId(r.id);
		}
	}

	/**
	 * The varargs go through a set, so a region passed twice is attached once.
	 */
	private void attachRegions(Region target, Region... regions) {
		Set<Region> region_set = new HashSet<Region>();
		region_set.addAll(Arrays.asList(regions));
		attachChildren(target, region_set);
	}

	private void attachRegionSet(Region target, Collection<Region> regions) {
		Set<Region> set = new HashSet<Region>(regions);
		attachChildren(target, set);
	}

	/**
	 * Only top-level regions are renamed; edges inside already-nested regions stay as they are.
	 */
	private void replaceOutgoingEdge(int source, int target) {
		for(Region r: topLevelRegions()) {
			if(r.outgoingEdges.contains(source)) {
				logStep("update the outgoing edges of region " + r.id + ": replace the call to " + source + " with a call to " + target);
				r.outgoingEdges.remove(source);
				r.outgoingEdges.add(target);
			}
		}
	}

	/**
	 * Runs ReachabilityAnalyzer over the block graph.
	 */
	private void runSimplifier() {
		// run the block simplifiers
		new ReachabilityAnalyzer(blocks).analyze();
	}

	/**
	 * Runs reachability over the region graph, then checks region consistency and that every block
	 * still maps to a region.
	 */
	private void runStep() {
		new ReachabilityAnalyzer(regions).analyze();
		verifyRegions();

		logBlocks();
	}

	/**
	 * findRegionById asserts that it finds a region, so each block must belong to one.
	 */
	private void logBlocks() {
		// asserts that each block belongs to a region
		for(BasicBlock bb: blocks.getBlocks()) {
			findRegionById(bb.id);
		}
	}

	/**
	 * Checks that top-level edges never target a nested region and that every top-level region
	 * other than the entry has a predecessor.
	 */
	private void verifyRegions() {
		if(debugOutput) {
			blocks.dump(System.out, "After one step");
			regions.dump(System.out, "After one step");
		}

		// A top-level edge into a nested region would mean an attach step did not rename it.
		for(Region r: topLevelRegions()) {
			for(int out: r.outgoingEdges) {
				Region target = (Region) regions.getBlock(out);
				if(target.parent != null)
					throw new RuntimeException("The region " + r.id + " calls the included region " + target.id);
			}

			// The entry region is the only top-level region allowed to have no predecessors.
			if(r.predecessors.isEmpty() && r.id != regions.getEntryBlockId())
				throw new RuntimeException("The region " + r.id + " is not called.");
		}

		for(Region r: regions.getBlocks()) {
			verifyChildren(r);
		}
	}

	/**
	 * Checks recursively that each child points back to r and that no outgoing edge of r targets
	 * one of r's own children.
	 */
	private void verifyChildren(Region r) {
		Set<Integer> out_edges = new HashSet<Integer>();
		for(Region f: r.children) {
			assert f.parent == r;
			out_edges.add(f.id);
		}

		// The same edge check runs once per child; the message names the child f.
		for(Region f: r.children) {
			for(int t: r.outgoingEdges) {
				if(out_edges.contains(t))
					throw new IllegalStateException("The region " + f.id + " calls the region " + t + " which is not a child of region " + r.id);
			}
		}

		for(Region f: r.children) {
			verifyChildren(f);
		}
	}

	/**
	 * Returns a block container with nested region objects.
	 */
	// Other names MethodDecompiler uses.
	public void build() {
		// Same as execute; afterwards getResult and getRegions return the built container.
		execute();
	}

	/**
	 * Null before execute has built regions.
	 */
	public BlockContainer<Region> getResult() {
		return regions;
	}

	public BlockContainer<Region> getRegions() {
		return regions;
	}

	/**
	 * Expects a two-operand phi and picks the operand whose single definition assigns a constant.
	 * Example: v5 = phi<v3, v7>, with v3 = 0 and v7 = v5 + 1, gives (v3, v5, v7).
	 */
	public TripleOperands buildPhiUpdate(ValueIndex index, StatementExpressionOccurrence initial) {
		Register target = ((Assignment) initial.statement).getDest();
		Phi phi = (Phi) ((Assignment) initial.statement).getSrc();
		assert phi.getChildren().size() == 2;
		Register a = (Register) phi.getChildren().get(0);
		Register c = (Register) phi.getChildren().get(1);

		boolean cc = isConstantInitial(c, index);
		boolean ac = isConstantInitial(a, index);
		// Null when both or neither operand is constant-defined, so the initial value cannot be
		// told apart.
		if(ac == cc)
			return null;

		Register b, d;
		if(ac) {
			b = a;
			d = c;
		} else {
			b = c;
			d = a;
		}

		// Arguments are passed in the order constant initial value, phi result, other operand.
		return new TripleOperands(b, target, d, index);
	}

	/**
	 * The register must have a single definition whose statement is an Assignment.
	 */
	private boolean isConstantInitial(Register c, ValueIndex index) {
		return ((Assignment) index.getDefinition(c).getSingleDefinition().statement).getSrc() instanceof IntConst;
	}
}
