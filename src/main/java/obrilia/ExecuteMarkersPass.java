package obrilia;

/**
 * Replaces signed/unsigned marker expressions by their operand, applying the marker to it.
 */
public class ExecuteMarkersPass extends DecompilerPass {

  public ExecuteMarkersPass() {
    super("execute_markers", "execute signed/unsigned markers", PassRequirement.STATEMENTS);
  }

  @Override
  public void runPass(ProgressFactory info, MethodDecompiler m) {
    // The two false flags are passed as they stand to SelectiveRewriter.
    m.applyRewriter(new SelectiveRewriter(false, false, new ExprRewriter(new SignedMarkerRemover(this))));
  }

}
