package obrilia;

import java.util.Set;

/**
 * Detects deferredLibraryCall and deferredInterrupt function calls and adapts the library call and interrupt model.
 */
public class DeferredCallPass extends DecompilerPass {

  private static final Logger LOG = Logger.forClass(DeferredCallPass.class);
  private final InfoModel program;

  public DeferredCallPass(final InfoModel program) {
    super("deferred", "Detect deferred library calls/interrupts", PassRequirement.STATEMENTS);
    this.program = program;
  }

  @Override
  public void runPass(MethodInfo mInfo, MethodDecompiler rt) {
    final Reporter reporter = new Reporter();
    final CollectingVisitor visitor = new CollectingVisitor();
    visitor.visitMethod(rt);

    boolean modif = false;
    // Each call can match both the library-call and the interrupt branch when its symbol name
    // contains both markers; both models are then updated.
    for (final Element ref : visitor.getAllRefSet()) {
      if (ref instanceof FunctionCall) {
        final FunctionCall call = (FunctionCall) ref;
        if (call.getArg(0) instanceof Symbol) {
          final Symbol symbol = (Symbol) call.getArg(0);

          if (symbol.getName2().contains("deferredLibraryCall")) {
            // Argument 1 is cast to Constant without a check, so a non-constant address throws
            // ClassCastException instead of being reported.
            final Constant address = (Constant) call.getArg(1);
            if (call.getArg(2) instanceof Load) {
              final Load base = (Load) call.getArg(2);
              String libBaseName = null;
              if (base.getArg(0) instanceof AddressExpression) {
                final Element sub = ((AddressExpression) base.getArg(0)).getArg(0);

                if (sub instanceof Pointer) {
                  libBaseName = ((Pointer) sub).getLocationName();
                }
                else if (sub instanceof VariableExpression) {
                  libBaseName = ((VariableExpression) sub).getVariableName();
                }
                // Only a Pointer or a VariableExpression under the address expression yields a
                // name; anything else is reported and skipped.
                if (libBaseName == null) {
                  reporter.reportProblem("Do not understand library base " + sub + " in " + ref);
                }
                else {
                  // find original symbol name
                  final String resolvedName = program.resolveName(libBaseName);
                  program.addLibraryCall(resolvedName, address.getLongValue());
                  modif = true;
                }
              }
              else {
                reporter.reportProblem("Do not understand library base " + call.getArg(2) + " in " + ref);
              }
            }
            else {
              reporter.reportProblem("Do not understand library base " + call.getArg(2) + " in " + ref);
            }
          }

          // Argument 1 is still cast unchecked; only arguments 2 to 5 are tested for being
          // constants, and each is truncated to int.
          if (symbol.getName2().contains("deferredInterrupt")) {
            if ((call.getArg(2) instanceof Constant) && (call.getArg(3) instanceof Constant)
                    && (call.getArg(4) instanceof Constant) && (call.getArg(5) instanceof Constant)) {
              final Constant codeOffset = (Constant) call.getArg(1);
              final Constant f = (Constant) call.getArg(2);
              final Constant adfr = (Constant) call.getArg(3);
              final Constant strong = (Constant) call.getArg(4);
              final Constant oprterm = (Constant) call.getArg(5);

              InterruptHintEntry hint = new InterruptHintEntry("auto",
                      AddressParser.parse(codeOffset.getLongValue()),
                      (int) f.getLongValue(),
                      (int) adfr.getLongValue(),
                      (int) strong.getLongValue(),
                      (int) oprterm.getLongValue());
              program.addInterrupt(hint);
              modif = true;
            }
          }
        }
        else {
          if (LOG.isEnabled()) {
          }
        }
      }
    }

    // The model is committed once per pass, and only if at least one library call or interrupt was
    // added.
    if (modif) {
      program.commit();
    }
  }
}
