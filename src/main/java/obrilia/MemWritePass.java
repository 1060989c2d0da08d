/*
 * Has every block collect its dependencies, then has the routine collect what it modifies; the
 * block step runs first.
 */
package obrilia;

public class MemWritePass extends DecompilerPass {
  public MemWritePass() {
    super("mem_write", "modified addresses", PassRequirement.STATEMENTS);
  }

  @Override
  public void runPass(ProgressFactory mInfo, MethodDecompiler rt) {
    for(final BasicBlock3 b : rt.getBlockList()) {
      b.collectDependencies();
    }

    rt.collectModified();
  }

}
