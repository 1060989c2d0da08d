/*
 * A loop-control statement that no rewriter changes, so applyTransform always reports false.
 */
package obrilia;

public final class BreakStatement extends LoopControlStatement {
    @Override
    public boolean applyTransform(Rewriter rewriter) {
        return false;
    }
}
