package obrilia;

import com.google.common.collect.Collections2;

import java.util.concurrent.atomic.AtomicInteger;

class FunctionStatsCollector extends FunctionVisitor {
    final DecompileResult stats;
    final ProgramDecompiler owner;

    FunctionStatsCollector(ProgramDecompiler owner, DecompileResult stats) {
        this.owner = owner;
        this.stats = stats;
    }

    /**
     * Both checks are independent, so a pass that is of both types would run both branches.
     */
    @Override
    public void onPassEnd(DecompilerPass pass, int methodId, MethodDecompiler funcResult) {
        if (pass instanceof CreateBlocksPass) {
            stats.setAsmFunction(funcResult.getFlowGraph());
        }
        if (pass instanceof FinalPass) {
            stats.setDecompiledFunction(funcResult.getResult());
            stats.setSignature(funcResult);
            // setLoaded gets true when at least one SpanRegion node exists; the next two lines
            // store the LoopRegion2 count and the BranchRegion count.
            stats.setLoaded(!Collections2.filter(funcResult.getResult().getNodes(), new CallNodePredicate(this)).isEmpty());
            stats.setAsmCount(Collections2.filter(funcResult.getResult().getNodes(), new ConditionNodePredicate(this)).size());
            stats.setLoopCount(Collections2.filter(funcResult.getResult().getNodes(), new SwitchNodePredicate(this)).size());
            // The statement total from LabelCountingVisitor goes to setSignatureSource, and the
            // FunctionCall total goes to setStmtCount.
            stats.setSignatureSource(countBlocks(funcResult));
            stats.setStmtCount(countCalls(funcResult));
        }
    }

    /**
     * The AtomicInteger serves as a mutable box that the visitor raises; true is passed as the
     * visitor's followData flag.
     */
    private int countBlocks(MethodDecompiler funcResult) {
        final AtomicInteger result = new AtomicInteger();
        new LabelCountingVisitor(this, true, result).visitBlocks(funcResult);
        return result.get();
    }

    private int countCalls(MethodDecompiler funcResult) {
        final AtomicInteger result = new AtomicInteger();
        new CallCountingVisitor(this, true, result).visitBlocks(funcResult);
        return result.get();
    }

    /**
     * Runs before every pass, so the stored method state is overwritten each time and ends up as
     * the one seen before the last pass.
     */
    @Override
    public void onPassStart(DecompilerPass pass, int methodId, MethodDecompiler funcResult) {
        stats.setCfg(funcResult);
    }
}
