package obrilia;

import java.util.List;

/**
 * Pairs a step with the block it sits in, so that other positions can be compared against that
 * block's index.
 */
final class BlockOrderChecker {
    final BlockJump origin;
    final BasicBlock3 block;
    final InductionVar context;

    BlockOrderChecker(InductionVar context, BlockJump origin, BasicBlock3 block) {
        this.context = context;
        this.origin = origin;
        this.block = block;
    }

    @Override
    public String toString() {
        return origin + " in " + block;
    }

    // True if every position lies in a block with a higher index than this one
    public boolean allLater(List l) {
        for (Object o : l) {
            StmtPosition pos = (StmtPosition) o;
            if (pos.block.index <= block.index)
                return false;
        }

        return true;
    }

    // True if no position lies in a block with a higher index than this one
    public boolean allEarlier(List l) {
        for (Object o : l) {
            StmtPosition pos = (StmtPosition) o;
            if (pos.block.index > block.index)
                return false;
        }

        return true;
    }
}
