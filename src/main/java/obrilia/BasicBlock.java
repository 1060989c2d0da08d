/*
 * A basic block holding an ordered statement list and its outgoing jumps, plus the checks and text
 * output used while the block graph is processed. visit calls finish to check the jump rules,
 * asserts reachability, and then hands the block to the subclass's transformBlock. An included
 * block skips the jump checks, is neither a valid entry nor independent, and prints no label.
 * emitTail writes a builder-style description of the block's index, entry status, body and jump
 * targets.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class BasicBlock extends BasicBlock2
{
	/**
	 * Set by markIncluded and refresh, and never cleared in this class.
	 */
	private boolean included;
	private boolean callIsolated;

	public final List<Statement> body = new ArrayList<Statement>();
	public final List<BlockJump> jumps = new ArrayList<BlockJump>();
	/** The same list as body, under the name most callers use. */
	public final List<Statement> statements = body;
	/** The same list as jumps. */
	public final List<BlockJump> steps = jumps;
	/** Null for blocks made without an address. */
	public final Address address;

	protected BasicBlock(final int index)
	{
		this(index, null);
	}

	protected BasicBlock(final int index, final Address address)
	{
		super(index);
		this.address = address;
	}

	public void setBody(final List newBody)
	{
		body.clear();
		body.addAll(newBody);
	}

	/**
	 * Jump targets come back in ascending order with duplicates merged, because they go into a
	 * TreeSet.
	 */
	@Override
	public SortedSet getSuccessors()
	{
		final SortedSet set = new TreeSet();
		for (final BlockJump jump : (List<BlockJump>) jumps)
			set.add(jump.getTarget());
		return set;
	}

	@Override
	public void emitBody(final CodeWriter writer, final BlockContainer container)
	{
		new FunctionEmitter(container,
				AsmOwner.createDefault(AddressFactory.ofAddress(74565L)), writer, null, AppPaths.current.printerOptions)
						.emitBlock(this, 1);
	}

	@Override
	public void emitTail(final CodeWriter writer, final BlockContainer container)
	{
		// The pieces are written in this order and the line ends with the semicolon from
		// printlnIndented. Example: entry block 3, whose body ends in an OperandInstruction and
		// which has one jump to 5, gives createBlock(3), .isEntryBlock(), .body(), .returns(),
		// .jump(, 5).
		writer.printIndented(0, "createBlock(" + getIndex() + ")");
		if (container.getEntryBlockId() == getIndex()) {
			writer.printIndented(0, ".isEntryBlock()");
		}
		if (!body.isEmpty()) {
			writer.printIndented(0, ".body()");
			// Matches endsWithReturn: a last statement that is an OperandInstruction counts as a
			// return.
			if (body.get(body.size() - 1) instanceof OperandInstruction)
				writer.printIndented(0, ".returns()");
		}

		if (!jumps.isEmpty()) {
			final List list = new ArrayList();
			for (final BlockJump jump : (List<BlockJump>) jumps)
				list.add(String.valueOf(jump.getTarget()));

			// One target is written with jump and two or more with jumps; duplicate targets are
			// kept here, unlike in getSuccessors.
			if (list.size() == 1)
				writer.printIndented(0, ".jump(");
			else
				writer.printIndented(0, ".jumps(");

			writer.printIndented(0, StringUtil2.join(list, ", ") + ")");
		}

		writer.printlnIndented(0, ";");
	}

	public boolean hasDefaultJump()
	{
		for (final BlockJump jump : (List<BlockJump>) jumps)
			if (jump.isDefault())
				return true;
		return false;
	}

	/**
	 * An empty body gives false.
	 */
	public boolean endsWithReturn()
	{
		return body.size() > 0 && body.get(body.size() - 1) instanceof OperandInstruction;
	}

	public boolean isIncluded()
	{
		return included;
	}

	@Override
	public boolean isValidEntry()
	{
		return !isIncluded();
	}

	@Override
	public boolean isIndependent()
	{
		return !isIncluded();
	}

	/** Another name for markIncluded. */
	public void refresh()
	{
		markIncluded();
	}

	/** Other names for isIncluded. */
	public boolean isSubsumed()
	{
		return isIncluded();
	}

	public boolean isSkipped()
	{
		return isIncluded();
	}

	/** A block that ends in a return has no jump to follow. */
	public boolean isTerminal()
	{
		return endsWithReturn();
	}

	/** An exit block of its method ends in a return. */
	public boolean isExit()
	{
		return endsWithReturn();
	}

	public void markIncluded()
	{
		included = true;
	}

	@Override
	public final void finish()
	{
		// A block that is not included must either end in a return or have a default jump to fall
		// through to.
		if (!isIncluded() && !endsWithReturn() && !hasDefaultJump()) {
			throw new RuntimeException("assertion error: The block " + index + " contains no default jump");
		}

		if (!isIncluded() && jumps.size() > 1) {
			final Set set = new HashSet();
			for (final BlockJump jump : (List<BlockJump>) jumps)
				set.add(jump.getTarget());
		}

		// Validate default jumps.
		int defaultCount = 0;
		for (final BlockJump jump : (List<BlockJump>) jumps)
			if (jump.isDefault())
				defaultCount++;
		// This check also applies to included blocks.
		if (defaultCount > 1) {
			throw new RuntimeException("Block " + index + " contains " + defaultCount + " default jumps.");
		}

		checkJumpCount();
	}

	protected abstract void checkJumpCount();

	@Override
	public final void visit(final BlockContainer container)
	{
		// finish runs before anything else, so an invalid block fails before any transformation
		// touches it.
		finish();

		// An included block must have no predecessors.
		if (isIncluded()) {
			assert predecessors.isEmpty() : "" + this + " included=" + isIncluded() + " called=" + predecessors.size();
		}

		// Only a reachable block's targets must be reachable: RegionConstructor links new blocks
		// into chains that nothing jumps to yet and analyzes the graph in between.
		if (!isIncluded() && isReachable()) {
			for (final BlockJump jump : (List<BlockJump>) jumps)
				assert container.getBlock(jump.getTarget()).isReachable();
		}

		transformBlock(container);
	}

	protected abstract void transformBlock(final BlockContainer container);

	@Override
	public void emitLabel(final CodeWriter writer)
	{
		if (!isIncluded()) {
			super.emitLabel(writer);
		}
	}

	/**
	 * Moves every branch statement ahead of the others. Relative order inside each group is kept
	 * because each group is appended in iteration order. Example: [a, B1, c, B2] becomes [B1, B2,
	 * a, c].
	 */
	public void sortBodyLines()
	{
		final List branches = new ArrayList();
		final List others = new ArrayList();
		for (final Statement statement : (List<Statement>) body) {
			if (statement.isBranch())
				branches.add(statement);
			else
				others.add(statement);
		}
		// The body is rebuilt in place, so the same list stays shared with the statements field.
		body.clear();
		body.addAll(branches);
		body.addAll(others);

		assert isBodyOrdered(body);
	}

	/**
	 * True when no branch comes after a non-branch; an empty list or an all-branch list is true.
	 */
	protected boolean isBodyOrdered(final List statements)
	{
		boolean seenOther = false;
		for (final Statement statement : (List<Statement>) statements) {
			if (statement.isBranch()) {
				if (seenOther)
					return false;
			} else
				seenOther = true;
		}
		return true;
	}

	public boolean isCallIsolated()
	{
		return callIsolated;
	}

	public void setCallIsolated(final boolean callIsolated)
	{
		this.callIsolated = callIsolated;
	}
}
