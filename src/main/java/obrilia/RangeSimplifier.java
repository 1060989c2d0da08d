package obrilia;

import java.util.List;

/**
 * RangeSimplifier - merges a range of conditional jumps of a block.
 */
public class RangeSimplifier {
  private static final Logger log = Logger.forClass(RangeSimplifier.class);

  public static void simplifyRange(BasicBlock block, int startIndex, int endIndex) {
    // combine each jump condition of the range with the negated condition of its predecessor
    if(log.isDebugEnabled()) {
    }

    // The range needs at least two jumps to merge.
    assert startIndex < endIndex;
    int range = (endIndex - startIndex);
    for(int offset = 0; offset < range; offset++) {
      if(log.isDebugEnabled()) {
      }

      // merge expressions by adding inverted
      BlockJump left = (BlockJump) block.jumps.get(startIndex + offset);
      BlockJump right = (BlockJump) block.jumps.get(startIndex + offset + 1);

      // negate the left expression and combine it with the right expression by and
      Expression2 negated = new NotExpr(left.getExpression());
      negated.setBoolSize();
      negated = negated.simplified();

      BlockJump result;
      // A null expression means an unconditional jump, so only the negation of the left condition
      // remains.
      if(right.getExpression() == null) {
        result = new BlockJump(negated, right.getTarget());
      } else {
        Expression2 combined = new AndExpr(negated, right.getExpression());
        combined.setBoolSize();
        combined = combined.simplified();
        result = new BlockJump(combined, right.getTarget());
      }

      // replace right jump and insert merged jump
      block.jumps.remove(startIndex + offset + 1);
      block.jumps.add(startIndex + offset, result.copy());
    }

    // if the range ends with the last jump, then remove it and add it again unconditionally as last target
    if(endIndex == block.jumps.size() - 1) {
      BlockJump jump = (BlockJump) block.jumps.remove(endIndex);
      block.jumps.add(new BlockJump(null, jump.getTarget()));
    }
  }

  public static int remapIndex(int oldIndex, int newIndex, BasicBlock block) {
    // remap all jumps with the old target to the new target; returns the number of remapped jumps
    int remapped = 0;
    for(BlockJump jump : (List<BlockJump>) block.jumps) {
      if(jump.getTarget() == oldIndex) {
        jump.setTarget(newIndex);
        remapped++;
      }
    }
    return remapped;
  }
}
