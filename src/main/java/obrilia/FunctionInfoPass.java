package obrilia;

/**
 * Records the value the method returns, which the emitters read through getReturnExpr to type the
 * function. It is only set when the signature in the program declares a result and a block of the
 * method ends with a return.
 */
public class FunctionInfoPass extends DecompilerPass {
    private final AsmProgram program;

    public FunctionInfoPass(AsmProgram program) {
        super("function_info", "record function info", PassRequirement.NONE);
        this.program = program;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        final MethodSignature signature = program.getSignature(decompiler.getMethodInfo().getAddress(), false);
        if (signature == null || signature.getResults().size() == 0)
            return;
        for (BasicBlock3 block : decompiler.getBlocks()) {
            if (block.endsWithReturn()) {
                decompiler.setReturnExpr(decompiler.getReturnValue());
                return;
            }
        }
    }
}
