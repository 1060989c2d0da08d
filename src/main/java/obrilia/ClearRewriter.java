/*
 * Replaces clr with a move or mask that stores zero in the operand, sizing it through the
 * optimizer's shared context, and then marks flags undefined.
 */
package obrilia;

import java.util.List;

public class ClearRewriter extends LinePattern {
    final M68kOptimizer processor;


    protected ClearRewriter(M68kOptimizer processor) {
        super("^clr.*$");
        this.processor = processor;
    }


    @Override
    public PatternResult expand(List list, int i, AsmLine line) {

        assert line.operands.length == 1;
        int size = processor.context.getOperandSize(line);
        PatternResult result = new PatternResult();
        // A register keeps its untouched upper bits: "clr.w d1" becomes "and.l #$ffff0000,d1",
        // leaving the high word, while a long clear becomes moveq #0.
        if (processor.context.isRegisterName(line.operands[0])) {
            if (size == 4) {
                result.addReplacements("moveq.l #0," + line.operands[0]);
            } else if (size == 2) {
                result.addReplacements("and.l #$ffff0000," + line.operands[0]);
            } else {

                // Register sizes other than 1, 2 or 4 stop here with an exception.
                if (size != 1) {
                    throw new RuntimeException("assertion error");
                }

                result.addReplacements("and.l #$ffffff00," + line.operands[0]);
            }
        } else {
            result.addReplacements("move." + processor.context.getSizeSuffix(line) + " #0," + line.operands[0]);
        }

        result.addReplacements("undefFlags");
        return result;
    }
}
