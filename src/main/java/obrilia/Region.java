/*
 * Base type for nodes of a region tree. Each region has an id registered in regionMap, an optional
 * parent, its children, and a sorted set of outgoing edge ids. Subclasses name their entry and
 * exit BlockRegion, and getEntryRegionBlock and getExitRegionBlock turn those into basic blocks
 * through blockMap.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class Region extends BasicBlock2 {
	public Region parent;
	public final List<Region> children = new ArrayList<Region>();
	public final SortedSet<Integer> outgoingEdges;
	protected final BlockContainer blockMap;
	protected final BlockContainer regionMap;

	protected Region(SortedSet outgoingEdges, BlockContainer regionMap, BlockContainer blockMap) {
		// Draws a fresh id from regionMap and hands it to the other constructor.
		this(regionMap.newId(), outgoingEdges, regionMap, blockMap);
	}

	protected Region(int localId, SortedSet outgoingEdges, BlockContainer regionMap, BlockContainer blockMap) {
		super(localId);
		regionMap.register(this);

		this.regionMap = regionMap;
		this.blockMap = blockMap;
		// Copies the given set, so later changes made by the caller do not reach this region.
		this.outgoingEdges = new TreeSet(outgoingEdges);
	}

	@Override
	public void finish() {
	}

	@Override
	public void visit(BlockContainer blockMap) {
	}

	@Override
	public SortedSet getSuccessors() {
		// Returns a copy, so callers cannot change outgoingEdges through the result.
		return new TreeSet(outgoingEdges);
	}

	/** The id of the region at the exit of this region. */
	public int getExitId() {
		return getExitBlock().getIndex();
	}

	public SortedSet copyOutgoingEdges() {
		return new TreeSet(outgoingEdges);
	}

	public boolean isRoot() {
		return parent == null;
	}

	public abstract BlockRegion getEntryBlock();

	public abstract BlockRegion getExitBlock();
	
	public BasicBlock getEntryRegionBlock() {
		BasicBlock result = (BasicBlock) blockMap.blockAt(getEntryBlock().getBlockId());
		return result;
	}
	
	public BasicBlock getExitRegionBlock() {
		BasicBlock result = (BasicBlock) blockMap.blockAt(getExitBlock().getBlockId());
		return result;
	}

	/**
	 * Sets both outgoingEdges and successors to the same given set.
	 */
	public void replaceEdges(SortedSet outgoingEdgeSet) {
		// Both sets are changed in place, because outgoingEdges is final and cannot be reassigned.
		outgoingEdges.clear();
		outgoingEdges.addAll(outgoingEdgeSet);

		successors.clear();
		successors.addAll(outgoingEdgeSet);
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() + "{"
				+ "id=" + index + ", "
				+ "calls=" + successors + ", "
				+ "called=" + predecessors + ", "
				+ "outgoingEdges=" + outgoingEdges + ", "
				+ "parent=" + (parent == null ? "not-set" : String.valueOf(parent.index)) + ", "
				+ describeContents()
				+ '}';
	}

	protected abstract String describeContents();

	public abstract boolean needsTransform();

	@Override
	public void emitBody(CodeWriter out, BlockContainer blockMap) {
		// Prints only the toString form at indent 0, and that form includes the subclass's
		// describeContents.
		out.printlnIndented(0, String.valueOf(this));
	}

	@Override
	public void emitTail(CodeWriter out, BlockContainer blockMap) {
	}
}
