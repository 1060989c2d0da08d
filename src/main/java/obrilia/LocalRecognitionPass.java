package obrilia;

import java.util.List;

// Recognizes local variables from accesses off the stack pointer
public class LocalRecognitionPass extends DecompilerPass {
    private static final Logger logger = Logger.getLogger(LocalRecognitionPass.class);

    private final MethodEmitter options;
    private final MethodSignature abi;
    private final AsmProgram stateHandler;

    public LocalRecognitionPass(MethodEmitter options, MethodSignature abi, AsmProgram stateHandler) {
        super("recognize_locals", "recognize locals", PassRequirement.STATEMENTS_WITH_DEPS);
        this.options = options;
        this.abi = abi;
        this.stateHandler = stateHandler;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        // The stack frame tracks stuff like how much is on the stack
        final StackLayout frame = new StackLayout(decompiler.getStats().slotSize, decompiler.getStats().alignment);
        decompiler.setStats(frame);

        // Exactly one exit block is supported
        final BasicBlock3 first = decompiler.getEntryBlock();
        if (decompiler.exitBlocks.isEmpty()) {
            throw new RuntimeException(decompiler + " has no exit blocks");
        }

        if (decompiler.exitBlocks.size() > 1) {
            throw new RuntimeException("Multiple exit blocks in " + first);
        }
        frame.haveFramePointer = matchFramePointer(frame, first, decompiler.getBlock(decompiler.exitBlocks.first()));

        // The local size is the negated method size. For example, a size of 32 gives -32.
        frame.maximumStackUsage = -decompiler.getSize();

        // Variable representing the local stack area
        final VariableExpression source = new VariableExpression("local");
        decompiler.sourceInfo = source;
        source.applyDefaultSize();

        // Register the local area with its size
        Context2.instance.registerVariable(decompiler.sourceInfo, frame.maximumStackUsage);

        // Walk all blocks for accesses off the stack pointer.
        final ProcedureContext context = new ProcedureContext(source, abi, frame, options.getContext());
        recognizeLocalsIn(decompiler, context);

        // The signature state is only updated and saved when locals changed the signature.
        if (!context.getSignature().equals(abi)) {
            stateHandler.updateSignature(abi, context.getSignature());
            stateHandler.save();
        }
    }

    private void recognizeLocalsIn(MethodDecompiler decompiler, ProcedureContext context) {
        for (BasicBlock3 block : (List<BasicBlock3>) decompiler.getBlocks()) {
            block.applyFilter(options, context);
        }
    }

    /**
     * Will walk the first / last blocks of this decompiler to see
     *  whether the frame pointer is set up / torn down.
     */
    private boolean matchFramePointer(StackLayout frame, BasicBlock3 firstBlock, BasicBlock3 lastBlock) {
        NopInstruction nop = null;
        final List target = firstBlock.statements;
        int offset = 0;
        for (int i = 0; i < target.size(); i++) {
            final Statement statement = (Statement) target.get(i);

            if (statement instanceof StackAdjustInstruction) {
                // Deltas add up. For example, -8 and then -16 gives framePointerOffset -24.
                offset += ((StackAdjustInstruction) statement).getAmount();
            } else if (statement instanceof Assignment) {
                final Assignment assignment = (Assignment) statement;
                if (!(assignment.getValue() instanceof Store))
                    break;

                final Expression2 address = ((Store) assignment.getValue()).getChild(0);

                // The store's address is compared to the stack pointer; any other address stops
                // the scan.
                final boolean assignsSp = address instanceof Register
                        && options.getStackPointer().equals(address);
                if (!assignsSp)
                    break;
            } else if (statement instanceof NopInstruction) {
                // Frame pointer set-up found
                nop = (NopInstruction) statement;
                frame.framePointerOffset = offset;
                break;
            } else {
                // Left the stack pointer setup, so...
                break;
            }
        }

        // Look for the teardown before the last statement of the last block
        TearDownFramePointerStmt ret = null;
        // The teardown is looked for one statement before the last; blocks with fewer than two
        // statements have none.
        int index = lastBlock.statements.size() - 2;
        if (index >= 0) {
            final Statement maybeRet = (Statement) lastBlock.statements.get(index);
            if (maybeRet instanceof TearDownFramePointerStmt) {
                ret = (TearDownFramePointerStmt) maybeRet;
            }
        }

        // A setup without a teardown is still removed; a teardown without a setup is an assertion
        // failure.
        if (nop != null && ret != null) {
            // Setup / teardown pair: remove both
            Routine.removeInstructions(target, nop, false);
            Routine.removeInstructions(lastBlock.statements, ret, true);
        } else if (nop != null || ret != null) {
            if (nop != null && ret == null) {
                // Only the setup was found
                Routine.removeInstructions(target, nop, false);
            } else {
                assert false :
                        "error: mismatch between frame-pointer setup ("
                                + (nop != null)
                                + ") and teardown ("
                                + (ret != null) + ")";
            }
        }

        return nop != null;

    }
}
