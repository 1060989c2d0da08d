package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a function as structured C code: loops, ifs, breaks and continues instead of jumps.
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
	 * The blocks as MethodDecompiler.decompile left them, structured into loops, ifs, breaks and
	 * continues. The entry block comes first, since the function body is entered at its top; the
	 * other blocks follow in block order. Included blocks are written by the statement that owns
	 * them.
	 */
	@Override
	protected void emitBlocks() {
		List<BasicBlock> blocks = new ArrayList<BasicBlock>();
		// Included blocks are left out here; the statement that owns them writes them, so writing
		// them again would duplicate code.
		for (Object block : graph.getBlocks()) {
			if (!((BasicBlock) block).isIncluded()) {
				blocks.add((BasicBlock) block);
			}
		}
		// Two passes over the same list: the entry block first, even when it is not first in block
		// order, then every other block.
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
}
