package obrilia;

/**
 * Changes nothing; its requirement makes PassRunner write the dot graph of the method after it.
 */
public class DotWriterPass extends DecompilerPass {
    public DotWriterPass() {
        super("dot", "write dot graph", PassRequirement.DOT);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
    }
}
