/*
 * Merges runs of consecutive block ids that share the same caller set into single SHARED_BLOCK
 * problems appended to the given list. addBlock either extends the open run or flushes it and
 * opens a new one, and startBlockId of -1 marks that no run is open. flushRange writes the open
 * run and resets it, so callers flush once more after the last block.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

class SharedBlockTracker {
    private final List problems;
    private int startBlockId = -1;
    private int endBlockId = -1;
    private AsmLine firstLine;
    private SortedSet sharedWith;

    SharedBlockTracker(List problems) {
        this.problems = problems;
    }

    public void addBlock(AsmLine firstLine, int blockId, SortedSet sharing) {
        if (this.startBlockId == -1) {
            startRange(firstLine, blockId, sharing);
        } else {
            // A run grows only when the id is exactly one past its end and the caller set is
            // equal. For example, L4 and L5 both shared with {1, 2} give one problem, "The 2
            // blocks L4-L5", which keeps L4's first line.
            if (blockId == endBlockId + 1 && sharing.equals(this.sharedWith)) {
                endBlockId++;
            } else {
                flushRange();
                startRange(firstLine, blockId, sharing);
            }
        }
    }

    private void startRange(AsmLine firstLine, int blockId, SortedSet sharing) {
        this.startBlockId = blockId;
        this.endBlockId = blockId;
        this.firstLine = firstLine;
        this.sharedWith = sharing;
    }

    final void flushRange() {
        if (this.startBlockId != -1) {
            String message;
            List blockIds = new ArrayList();
            if (startBlockId == endBlockId) {
                message = "The block L" + startBlockId + " is shared between " + sharedWith + ".";
                blockIds.add(this.startBlockId);
            } else {
                message = "The " + (endBlockId - startBlockId + 1) +
                        " blocks L" + startBlockId + "-L" + endBlockId +
                        " are shared between " + sharedWith + ".";
                for (int i = startBlockId; i <= endBlockId; i++) {
                    blockIds.add(i);
                }
            }
            this.problems.add(new CodeProblem(ProblemKind.SHARED_BLOCK, firstLine, blockIds, message));
            this.startBlockId = -1;
        }
    }
}
