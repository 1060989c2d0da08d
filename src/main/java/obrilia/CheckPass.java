/*
 * Verifies, for each variable group found by VariableAnalyzer, that no statement or jump reads a
 * member of the group's inputs or outputs other than the setter current on the path reaching it.
 * runPass analyzes once and calls propagateVariable per group. propagateVariable walks blocks from
 * the entry with a worklist, carrying the current setter through each block and storing it in
 * successors' exitValue fields, which it clears first. checkExpression throws RuntimeException on
 * the first disagreement.
 */
package obrilia;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks that, for each variable group, only the current setter of the variable is used along the control flow.
 */
public class CheckPass extends DecompilerPass {

  private static final Logger LOG = Logger.forClass(CheckPass.class);
  private static final boolean DEBUG = false;

  public CheckPass() {
    super("check", "check", PassRequirement.NONE);
  }

  @Override
  public void runPass(final ProgressFactory info, final MethodDecompiler decompiler) {
    final ValueIndex dominance = analyze(decompiler);

    for (final VariableSet scr : dominance.getGroups()) {
      propagateVariable(decompiler, scr, dominance);
    }
  }

  protected ValueIndex analyze(MethodDecompiler m) {
    return new VariableAnalyzer(m).analyze();
  }

  public void propagateVariable(final Routine r, final VariableSet var, final ValueIndex dominance) {
    for (final BasicBlock3 b : r.getBlockList()) {
      // exitValue is shared block state holding the setter that flows into a block; clearing it
      // keeps values from an earlier group out of this one.
      b.exitValue = null;
    }

    // curs holds block ids still to walk and treated those already walked; a target is queued only
    // if untreated, so each block is walked at most once per group.
    final Set<Integer> curs = FileUtils.intsToHashSet(new int[]{r.getEntryId()});
    final Set<Integer> treated = new HashSet<Integer>();
    while (!curs.isEmpty()) {
      // The next block is whichever id the HashSet iterator yields first, so the walk order is not
      // tied to block order.
      final int crtId = curs.iterator().next();
      final BasicBlock3 curr = (BasicBlock3) r.getBlock(crtId);
      curs.remove(crtId);
      treated.add(crtId);

      // Starts from the setter merged in by predecessors, which is null at the entry and wherever
      // no predecessor had a setter yet.
      Expression2 crtValue = curr.exitValue;

      final int endX = curr.statements.size();
      for (int i = 0; i < endX; i++) {
        final Statement stmt = curr.statements.get(i);
        checkExpression(stmt, var, crtValue, curr);

        // Assigning to any register of the group makes that target the current setter for the rest
        // of the block and for its successors.
        if (stmt instanceof Assignment) {
          final Assignment assign = (Assignment) stmt;
          if (var.allRegisters.contains(assign.getTarget())) {
            crtValue = assign.getTarget();
          }
        }
      }

      for (final BlockJump jump : curr.jumps) {
        checkExpression(jump, var, crtValue, curr);

        final int targetId = jump.getTargetId();

        final BasicBlock3 target = (BasicBlock3) r.getBlock(targetId);
        // A successor that already received a different setter gets both wrapped in an
        // AtLeastOneExpr; a successor merged into after it was treated is not walked again.
        if (crtValue != null) {
          if (target.exitValue != null) {
            if (!target.exitValue.equals(crtValue)) {
              // solve ambiguity
              target.exitValue = new AtLeastOneExpr(target.exitValue, crtValue);
              target.exitValue.validate();
            }
          }
          else
            target.exitValue = crtValue;
        }

        if (!treated.contains(targetId)) {
          curs.add(targetId);
        }
      }
    }
  }

  /**
   * Collects the expressions instr references, intersects them with the group's inputs and
   * outputs, drops the current setter, and throws if anything remains. With inputs {a} and outputs
   * {b}, reading b while the setter is a fails, and with setter b it passes.
   */
  private static void checkExpression(final Instruction instr, final VariableSet var,
                                      final Expression2 regByRef, final BasicBlock3 b) {
    // Assignments from a Phi are not checked
    if (instr instanceof Assignment) {
      final Assignment assign = (Assignment) instr;
      if (assign.getSource() instanceof Phi) {
        return;
      }
    }

    final CollectingVisitor scv = new CollectingVisitor();
    if (instr instanceof BlockJump)
      scv.visitReference((BlockJump) instr);
    else
      scv.visitInstruction((Statement) instr);

    final Set inter = new HashSet();
    final Set union = new HashSet();
    union.addAll(var.inputs);
    union.addAll(var.outputs);
    NodeUtils.intersectInto(scv.getRefList(), union, inter);

    if (inter.size() > 0) {
      // the current setter itself may be used
      if (regByRef != null)
        inter.remove(regByRef);

      if (inter.size() > 0) {
        throw new RuntimeException("A non-current expression of a variable is used in " +
                "block L" + b.index + " in " + instr + ": " +
                "The current setter is " + regByRef + " while " + inter + " was found. " +
                "Related expressions are " + var.allRegisters);
      }
    }
  }
}
