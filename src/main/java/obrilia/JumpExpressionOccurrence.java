/*
 * Marks a register read inside one of a block's jumps, identified by block id and the jump's index
 * in that block. Equality combines the base-class check with the jump index and ignores the jump
 * object, and hashCode follows the same two parts.
 */
package obrilia;

public class JumpExpressionOccurrence extends OccurrenceBase {
   public final int jumpIndex;
   public final BlockJump jump;

   public JumpExpressionOccurrence(int blockId, int jumpIndex, BlockJump jump) {
      super(blockId);
      this.jumpIndex = jumpIndex;
      this.jump = jump;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         if (!super.equals(other)) {
            return false;
         } else {
            JumpExpressionOccurrence occurrence = (JumpExpressionOccurrence)other;
            return this.jumpIndex == occurrence.jumpIndex;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Mixes the base hash with the jump index, so two occurrences that are equal also hash
      // alike.
      return 31 * super.hashCode() + this.jumpIndex;
   }

   @Override
   public boolean isRhsWithSideEffects() {
      // A jump operand never counts as a side-effecting right-hand use, so DefUseInfo.countNonUses
      // counts it.
      return false;
   }

   @Override
   public String toString() {
      return "JumpExpressionOccurrence{blockId=" + this.blockId + ", jumpIndex=" + this.jumpIndex + ", jump=" + this.jump + '}';
   }

   @Override
   public boolean matches(Rewriter rewriter) {
      // The answer comes from applying the rewriter to the jump itself.
      return this.jump.applyTransform(rewriter);
   }
}
