/*
 * Scans every expression referenced in the method for calls whose first argument is a Symbol
 * naming deferredLibraryCall or deferredInterrupt, and records what they describe in the
 * AsmProgram. A library call adds an auto segment at a constant address, under the library path
 * resolved from the register or variable holding the library base. An interrupt call adds an
 * InterruptHintEntry built from five integer constants. Unreadable library shapes go to a
 * Reporter, and the program is committed once at the end, only if something was added.
 */
package obrilia;

import java.util.Set;

/**
 * Detects deferredLibraryCall and deferredInterrupt function calls and adapts the library call and interrupt model.
 */
public class DeferredCallPass extends DecompilerPass {

  private static final Logger LOG = Logger.forClass(DeferredCallPass.class);
  private final AsmProgram program;

  public DeferredCallPass(final AsmProgram program) {
    super("deferred", "Detect deferred library calls/interrupts", PassRequirement.STATEMENTS);
    this.program = program;
  }

  @Override
  public void runPass(ProgressFactory mInfo, MethodDecompiler rt) {
    final Reporter reporter = new Reporter();
    final CollectingVisitor visitor = new CollectingVisitor();
    visitor.visitBlocks(rt);

    boolean modif = false;
    // The refs come from a set, so equal calls are handled once; the cast to Set<Expression2> is
    // unchecked because getAllRefSet is raw-typed.
    for (final Expression2 ref : (Set<Expression2>) visitor.getAllRefSet()) {
      if (ref instanceof FunctionCall) {
        final FunctionCall call = (FunctionCall) ref;
        if (call.getArg(0) instanceof Symbol) {
          final Symbol symbol = (Symbol) call.getArg(0);

          // Matching is by substring, so any symbol whose name contains deferredLibraryCall
          // qualifies.
          if (symbol.getName2().contains("deferredLibraryCall")) {
            // Argument 1 is cast to IntConst without a check, so a non-constant address throws
            // ClassCastException instead of being reported.
            final IntConst address = (IntConst) call.getChild(1);
            // The library base is read only from a Load of an AddressExpression; any other
            // argument 2 is reported.
            if (call.getArg(2) instanceof Load) {
              final Load base = (Load) call.getArg(2);
              String libBaseName = null;
              if (base.getArg(0) instanceof AddressExpression) {
                final Expression2 sub = ((AddressExpression) base.getChild(0)).getChild(0);

                if (sub instanceof RegisterRef) {
                  libBaseName = ((RegisterRef) sub).getText();
                }
                else if (sub instanceof VariableExpression) {
                  libBaseName = ((VariableExpression) sub).getVariableName();
                }
                // Only a RegisterRef or a VariableExpression under the address expression yields a
                // name; anything else is reported and skipped.
                if (libBaseName == null) {
                  reporter.reportProblem("Do not understand library base " + sub + " in " + ref);
                }
                else {
                  // find original symbol name
                  final String resolvedName = program.getLibraryPath(libBaseName);
                  // getLibraryPath maps the register or variable name to the library path, and the
                  // constant from argument 1 becomes the segment address.
                  program.addAutoSegment(resolvedName, address.getLongValue());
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

          // Tested independently of the library case, so a name containing both strings runs both
          // branches.
          if (symbol.getName2().contains("deferredInterrupt")) {
            if ((call.getChild(2) instanceof IntConst) && (call.getChild(3) instanceof IntConst)
                    && (call.getChild(4) instanceof IntConst) && (call.getChild(5) instanceof IntConst)) {
              final IntConst codeOffset = (IntConst) call.getChild(1);
              final IntConst f = (IntConst) call.getChild(2);
              final IntConst adfr = (IntConst) call.getChild(3);
              final IntConst strong = (IntConst) call.getChild(4);
              final IntConst oprterm = (IntConst) call.getChild(5);

              // Child 1 gives the code address; children 2 to 5 are narrowed from long to int with
              // plain casts, so values outside the int range wrap.
              InterruptHintEntry hint = new InterruptHintEntry("auto",
                      AddressFactory.ofAddress(codeOffset.getLongValue()),
                      (int) f.getLongValue(),
                      (int) adfr.getLongValue(),
                      (int) strong.getLongValue(),
                      (int) oprterm.getLongValue());
              program.add(hint);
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

    // A single commit covers every addition from this method.
    if (modif) {
      program.commit();
    }
  }
}
