/*
 * Finds registers that the entry block assigns from an InitialValue and that occur among nodes
 * reachable from some block's expressions. It drops those the method already takes as inputs and
 * stores the rest in rt.guessedRegs. If the program has a non-empty signature override, registers
 * already declared there as register parameters are also dropped. Each remaining register is
 * prepended as a new parameter, the rebuilt signature replaces the override, and the program is
 * committed.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Guess parameters. Deduce them from register uses.
 *
 */
public class GuessParametersPass extends DecompilerPass {

  private static final Logger LOG = Logger.forClass(GuessParametersPass.class);
  private static final boolean DEBUG = true;
  private final MethodEmitter context;
  private final AsmProgram program;
  private final MethodSignature initialState;

  public GuessParametersPass(final MethodEmitter context, final AsmProgram program, final MethodSignature initialState) {
    super("guess_parameters", "guess parameters", PassRequirement.STATEMENTS);
    this.context = context;
    this.program = program;
    this.initialState = initialState;
  }

  @Override
  public void runPass(final ProgressFactory mInfo, final MethodDecompiler rt) {
    // Registers holding their initial value in the entry block and used in some block become guessed parameters
    final Set<Expression2> crossRegs = new HashSet<Expression2>();
    for(final Statement stmt : rt.getEntryBlock().statements) {
      if (stmt instanceof Assignment) {
        final Assignment ls2 = (Assignment) stmt;
        if (ls2.getValue() instanceof InitialValue) {
          crossRegs.add(ls2.getTarget());
        }
      }
    }

    final Set<Expression2> used = new HashSet<Expression2>();
    for (final BasicBlock3 b : rt.getBlocks()) {
      // A register counts as used once it occurs among the nodes reachable from any block's
      // expressions.
      final Set reachable = NodeUtils.collectNodeSet(b.collectReachable());

      for (final Expression2 reg : crossRegs) {
        if (reachable.contains(reg)) {
          used.add(reg);
        }
      }
    }

    // guessedRegs is replaced on every run, so results of an earlier run do not carry over.
    rt.guessedRegs = new HashSet<Expression2>();
    for (final Expression2 reg : used) {
      if (rt.getInputRegs().contains(reg))
        continue;

      rt.guessedRegs.add(reg);
    }

    // remainingSorted is a copy, so removing declared registers leaves addedSorted intact.
    final List<String> addedSorted = context.getContext().listRegisters(rt.guessedRegs);
    final List<String> remainingSorted = new ArrayList<String>(addedSorted);

    // Only an existing prototype is extended
    final MethodSignature protSign = program.getOverride(initialState);
    // With an empty override, only guessedRegs is changed.
    if (!protSign.isEmpty()) {

      // Remove registers already given in prototype
      final SlotList pt = protSign.getParams();
      // Only parameters located in a register are matched, by name; other parameters never remove
      // a guessed register.
      for (int i = 0; i < pt.size(); i++) {
        final Slot param = pt.get(i);
        if (param.getLocation().getKind() == OperandKind3.REGISTER) {
          remainingSorted.remove(param.getLocation().getName());
        }
      }

      if (LOG.isEnabled()) {
      }
      if (remainingSorted.size() > 0) {
        if (LOG.isEnabled()) {
        }

        final SlotList prv = protSign.getParams();
        final SlotList awk;
        {
          awk = new SlotList();
          // Names follow the sorted position, so two remaining registers become regp1 and regp2,
          // each an integer of the register's size with undefined signedness.
          for (int ui = 0; ui < remainingSorted.size(); ui++) {
            final String regName = remainingSorted.get(ui);
            final String suggestedName = "regp" + (1 + ui);
            final int regSize = context.getContext().getRegisterSize(regName);

            final Slot newParameter = new Slot(new IntType(Signedness3.UNDEF, regSize), new VarRef(regName));
            newParameter.setName(suggestedName);

            awk.add(newParameter);
          }

          // The existing parameters are appended after the guessed ones, so guessed registers come
          // first in the new signature.
          awk.addAll(prv);
        }

        // rebuild Prototype
        final MethodSignature signature2 = new RecordBuilder(protSign).addSlots(awk).build();

        // Replacement and commit happen only when at least one register was added.
        program.setSignatureOverride(protSign, signature2);
        program.commit();
      }
    }
  }

}
