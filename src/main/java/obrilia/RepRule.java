/*
 * Expands a rep-prefixed l. or w. string instruction by classifying it through StringOpLine. It
 * then hands it to the matching static emitter of Ia32ArrayRules, which appends the replacement
 * lines to the PatternResult that is returned.
 */
package obrilia;

import java.util.List;

public class RepRule extends BaseRule {
    protected RepRule() {
        super("^[lw]\\.rep.*$");
    }

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        StringOpLine stringOp = new StringOpLine(matchLine);
        PatternResult result = new PatternResult();
        if (stringOp.kind == RepeatKind.MULTI_COPY) {
            Ia32ArrayRules.emitMemCopy(stringOp, result);
        }
        else if (stringOp.kind == RepeatKind.MULTI_FILL) {
            Ia32ArrayRules.emitMemFill(stringOp, result);
        }
        else if (stringOp.kind == RepeatKind.MULTI_LOAD) {
            Ia32ArrayRules.emitLoadRun(stringOp, result);
        }
        else if (stringOp.kind == RepeatKind.MULTI_CMP_EQUAL ||
                 stringOp.kind == RepeatKind.MULTI_CMP_UNEQUAL) {
            // The equal and unequal compare kinds share one emitter, as do the counting and
            // finding scan kinds. Each emitter receives the whole stringOp, kind included.
            Ia32ArrayRules.emitCompareElements(stringOp, result);
        }
        else if (stringOp.kind == RepeatKind.MULTI_SCAN_COUNT ||
                 stringOp.kind == RepeatKind.MULTI_SCAN_FIND) {
            Ia32ArrayRules.emitScanValue(stringOp, result);
        }
        else if (stringOp.kind == RepeatKind.MULTI_IN) {
            Ia32ArrayRules.emitInArray(stringOp, result);
        }
        else if (stringOp.kind == RepeatKind.MULTI_OUT) {
            Ia32ArrayRules.emitOutArray(stringOp, result);
        }
        else {
            stringOp = new StringOpLine(matchLine);
            // Any kind not listed above throws, with the original line in the message.
            throw new RuntimeException("Bad rep line "+matchLine);
        }

        return result;
    }
}
