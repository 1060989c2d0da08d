package obrilia;

/**
 * Final pass, which does nothing itself.
 *
 */
public class FinalPass extends DecompilerPass {

  public FinalPass() {
    // Requires regions only so that every earlier stage has run.
    super("final", "final pass", PassRequirement.REGIONS);
  }

  @Override
  public void runPass(ProgressFactory mInfo, MethodDecompiler rt) {
    // do nothing
  }

}
