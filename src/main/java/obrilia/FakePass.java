/*
 * Pass that does nothing and asks for no output dump.
 */
package obrilia;

public class FakePass extends DecompilerPass {
    public FakePass() {
        super("fake");
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
    }
}
