/*
 * Collapses consecutive unused block ids into one UNUSED_BLOCK problem that lists every id of the
 * run and the first line of its first block. A startBlockId of -1 marks that no run is open.
 * flushRange emits the run and resets it, so it must be called again after the last addBlock.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

class UnusedBlockTracker {
    private final List problems;
    private int startBlockId = -1;
    private int endBlockId = -1;
    private AsmLine firstLine;

    UnusedBlockTracker(List problems) {
        this.problems = problems;
    }

    public void addBlock(AsmLine firstLine, int blockId) {
        if (this.startBlockId == -1) {
            startRange(firstLine, blockId);
        } else {
            // For example, ids 3, 4 and 5 followed by 9: ids 3 to 5 become "The 3 blocks L3-L5 are
            // unused." with ids [3, 4, 5], and 9 opens a new run.
            if (blockId == endBlockId + 1) {
                endBlockId++;
            } else {
                flushRange();
                startRange(firstLine, blockId);
            }
        }
    }

    private void startRange(AsmLine firstLine, int blockId) {
        this.startBlockId = blockId;
        this.endBlockId = blockId;
        this.firstLine = firstLine;
    }

    final void flushRange() {
        if (this.startBlockId != -1) {
            String message;
            List blockIds = new ArrayList();
            if (startBlockId == endBlockId) {
                message = "The block L" + startBlockId + " is unused.";
                blockIds.add(this.startBlockId);
            } else {
                message = "The " + (endBlockId - startBlockId + 1) + " blocks L" + startBlockId + "-L" + endBlockId + " are unused.";
                for (int i = startBlockId; i <= endBlockId; i++) {
                    blockIds.add(i);
                }
            }
            this.problems.add(new CodeProblem(ProblemKind.UNUSED_BLOCK, firstLine, blockIds, message));
            this.startBlockId = -1;
        }
    }
}
