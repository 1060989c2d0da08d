package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a function as C code in the order of its structured regions: the top-level regions in
 * container order, each one as the blocks it is made of.
 */
public class StructuredCodeWriter extends FunctionEmitter {

	/** The region container built over the blocks of the function. */
	private final BlockContainer regions;

	public StructuredCodeWriter(BlockContainer method, AsmOwner location, CodeWriter out,
			AsmProgram program, BlockContainer regions, PrinterOptions options) {
		super(method, location, out, program.getSignature(location.getAddress(), false), options);
		this.regions = regions;
	}

	/**
	 * The entry block comes first, since the function body is entered at its top; the other
	 * blocks follow in region order. Included blocks are written by the statement that owns them.
	 */
	@Override
	protected void emitBlocks() {
		List<BasicBlock> blocks = new ArrayList<BasicBlock>();
		for (Object region : regions.getBlocks()) {
			if (((Region) region).isRoot()) {
				collectBlocks((Region) region, blocks);
			}
		}
		for (BasicBlock block : blocks) {
			if (block.getIndex() == graph.getEntryBlockId()) {
				emitBlock(block, 1);
			}
		}
		for (BasicBlock block : blocks) {
			if (block.getIndex() != graph.getEntryBlockId()) {
				emitBlock(block, 1);
			}
		}
	}

	/** A block region stands for its block; other regions for the blocks of their children. */
	private void collectBlocks(Region region, List<BasicBlock> blocks) {
		if (region instanceof BlockRegion) {
			BasicBlock block = ((BlockRegion) region).getBlock();
			if (!block.isIncluded()) {
				blocks.add(block);
			}
		} else {
			for (Object child : region.children) {
				collectBlocks((Region) child, blocks);
			}
		}
	}
}
