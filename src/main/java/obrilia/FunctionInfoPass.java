package obrilia;

/**
 * Records the function's own type for the emitters: the method's exit expression stands for the
 * function and points to its signature, which the type analysis puts in the type table and the
 * typed prologue writes as the function's header.
 */
public class FunctionInfoPass extends DecompilerPass {
    private final AsmProgram program;

    public FunctionInfoPass(AsmProgram program) {
        super("function_info", "record function info", PassRequirement.NONE);
        this.program = program;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        // Without a recorded signature the pass does nothing and the return expression stays as it
        // was.
        final MethodSignature signature = program.getSignature(decompiler.getMethodInfo().getAddress(), false);
        if (signature == null)
            return;
        // Named after the function, so the exit expression and the header carry the same name.
        Expression2 exit = new VariableExpression(decompiler.getName());
        exit.addTrait(new PointerType(signature));
        decompiler.setReturnExpr(exit);
    }
}
