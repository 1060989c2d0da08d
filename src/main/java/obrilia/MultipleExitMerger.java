/*
 * When a method has more than one exit block, strips the statements that all exits end with
 * identically and places them in a new block. Each old exit then gets a jump to that block, and
 * the graph and loop information are rebuilt.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Moves the identical trailing statements of all exit blocks into the exit block.
 *
 */
public class MultipleExitMerger extends DecompilerPass {

  public MultipleExitMerger(){
    super("multiple_exit_blocks", "merge multiple exit blocks", PassRequirement.STATEMENTS);
  }

  @Override
  public void runPass(ProgressFactory mInfo, MethodDecompiler rt) {
    if (rt.exitBlocks.size() <= 1)
      return;

    // findCommonExitTail already removed the shared statements from each exit; an empty result
    // means no exit changed.
    final List<Statement> last = findCommonExitTail(rt);
    if (!last.isEmpty()) {
      final BasicBlock3 newExit = rt.newBlock();

      newExit.statements.addAll(last);
      // gather jumps
      for (final int exitId : rt.exitBlocks) {
        final BasicBlock3 old = (BasicBlock3) rt.getBlock(exitId);
        assert old.jumps.isEmpty();
        // Each old exit is asserted to have no jumps, then gets one jump to the new block.
        final BlockJump rf = new BlockJump(null, newExit.getIndex());
        old.jumps.add(rf);
      }

      // Rebuilding after the jumps are added makes the graph and loops include the new block.
      rt.rebuildGraph();
      rt.updateLoops();
    }
  }

  /**
   * Repeatedly compares each exit's last statement with equals, stopping when an exit is empty or
   * any differs; otherwise it removes that statement from every exit and prepends it to the
   * result. Exits [a, b, r] and [c, b, r] yield [b, r] and are left as [a] and [c].
   */
  public List findCommonExitTail(MethodDecompiler rt) {
    final List<Statement> last = new ArrayList<Statement>();
    for (;;) {
      boolean identicalExitEnding = true;
      Statement ref2 = null;
      for (final int exitId : rt.exitBlocks) {
        final BasicBlock3 old = (BasicBlock3) rt.getBlock(exitId);
        if (old.statements.isEmpty()) {
          identicalExitEnding = false;
          break;
        }
        final Statement rp = old.statements.get(old.statements.size() - 1);
        if (ref2 == null)
          ref2 = rp;
        else if (!ref2.equals(rp)) {
          identicalExitEnding = false;
          break;
        }
      }
      if (!identicalExitEnding)
        break;

      last.add(0, ref2);

      // cut out the common statement from all exits

      for (final int exitId : rt.exitBlocks) {
        final BasicBlock3 old = (BasicBlock3) rt.getBlock(exitId);
        old.statements.remove(old.statements.size() - 1);
      }
    }

    return last;
  }

}
