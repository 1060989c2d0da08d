package obrilia;

import java.util.List;

/**
 * Sets the entry address from the instruction list and lets the emitter initialise its fields.
 */
public class InitAsmFieldsPass extends DecompilerPass {

  private final MethodEmitter context;
  private final AsmOwner owner;

  public InitAsmFieldsPass(final AsmOwner owner, final MethodEmitter context) {
    super("init asm fields");
    this.owner = owner;
    this.context = context;
  }

  @Override
  protected void runPass(ProgressFactory mInfo, MethodDecompiler rt) {
    final List<AsmLine> instructions = rt.getInstructions();
    // The entry address is taken from the first instruction, and the assertion compares against
    // the owner of the first one.
    rt.setAddress(instructions.get(0).getAddress());
    assert owner.getAddress().equals(instructions.get(0).getAddress().getOwner()):
        "self=" + owner.getAddress() + " first=" + instructions.get(0).getAddress();
    // Fields are initialised only after the entry address is set.
    context.initFields(instructions);
  }


}
