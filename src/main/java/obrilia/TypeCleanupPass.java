/*
 * Rebuilds a method's type information. It resets the information, invalidates every block, cleans
 * it against the method signature and finishes it, then updates it. Consistency with the signature
 * is asserted after both the finish and the update.
 */
package obrilia;

import java.util.List;

/** Cleans up the type information of a method. */
public class TypeCleanupPass extends DecompilerPass {

	private final Context2 typeInfo;

	public TypeCleanupPass(Context2 typeInfo) {
		super("type cleanup");
		this.typeInfo = typeInfo;
	}

	@Override
	public void runPass(ProgressFactory m, MethodDecompiler d) {
		typeInfo.reset();
		for (BasicBlock3 block : (List<BasicBlock3>) d.getBlocks()) {
			block.invalidateAll();
		}
		typeInfo.clean(d.signature);
		typeInfo.finish();
		assert typeInfo.isConsistent(d.signature);

		typeInfo.update();
		assert typeInfo.isConsistent(d.signature);
	}
}
