package obrilia;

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

	@Override
	protected void emitBlocks() {
		for (Object region : regions.getBlocks()) {
			if (((Region) region).isRoot()) {
				emitRegion((Region) region);
			}
		}
	}

	/**
	 * A block region is written as its block; other regions as their children. Included blocks
	 * are written by the statement that owns them.
	 */
	private void emitRegion(Region region) {
		if (region instanceof BlockRegion) {
			BasicBlock block = ((BlockRegion) region).getBlock();
			if (!block.isIncluded()) {
				emitBlock(block, 1);
			}
		} else {
			for (Object child : region.children) {
				emitRegion((Region) child);
			}
		}
	}
}
