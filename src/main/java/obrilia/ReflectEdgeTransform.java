package obrilia;

import java.util.List;

/** 
 * Redirects the first back-edge that does not start at the entry block and removes its source block.
 */
public class ReflectEdgeTransform extends Validator {

	@Override
	public boolean accepts(BlockContainer blocks) {
		GraphAnalyzer analyser = new GraphAnalyzer(blocks);
		List<BackEdge> backEdges = analyser.findBackEdges();
		for (BackEdge backEdge : backEdges) {
			if (backEdge.from == blocks.getEntryId()) continue;
			report("reflect from L" + backEdge.from + " to L" + backEdge.to);
			// Every block's jumps to the source block are remapped to the edge's target before the
			// source block is removed, so no jump is left pointing at a removed block.
			redirectEdge(blocks, backEdge.from, backEdge.to);
			blocks.removeBlock(backEdge.from);
			return true;
		}

		return false;
	}

	public void redirectEdge(BlockContainer blocks, int from, int to) {
		for (BasicBlock block : (List<BasicBlock>) blocks.getBlocks()) {
			RangeSimplifier.remapIndex(from, to, block);
		}
	}

}
