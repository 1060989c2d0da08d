/*
 * Rewrites a w. or l. double-precision shift (shld or shrd) into one helper-macro line and then a
 * trashflags line. The destination is both an input and the output. For a left shift it supplies
 * the high half and receives the new high part. For a right shift it supplies the low half and
 * receives the new low part.
 */
package obrilia;

import java.util.List;

public class DoubleShiftRule extends BaseRule {
    static final boolean assertionsDisabled = !Ia32ArrayRules.class.desiredAssertionStatus();

    protected DoubleShiftRule() {
        super("^[wl]\\.sh[lr]d$");
    }

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        assert(assertionsDisabled || matchLine.operands.length == 3);

        String destInOut = matchLine.operands[0];
        String operand1 = matchLine.operands[1];
        String count = matchLine.operands[2];
        PatternResult result = new PatternResult();
        String helperName;
        boolean left = matchLine.mnemonic.contains("shld");
        helperName = left ? "_shiftTwoRegsLeft" : "_shiftTwoRegsRight";
        // Size suffix of the helper macro, taken from the mnemonic prefix
        String macroName = matchLine.mnemonic.substring(0,1).toUpperCase();

        // Example: l.shld eax,ebx,cl yields macro
        // newHi=eax,_shiftTwoRegsLeftL,hi=eax,lo=ebx,count=cl, where the L suffix is the
        // upper-cased first letter of the mnemonic.
        if (left) {
            result.addReplacements("macro newHi="+
                                   destInOut+","+helperName+macroName+
                                   ",hi="+destInOut+",lo="+operand1+
                                   ",count="+count);
        }
        else {
            result.addReplacements("macro newLo="+
                                   destInOut+","+helperName+macroName+
                                   ",hi="+operand1+",lo="+destInOut+
                                   ",count="+count);
            }
        result.addReplacements("trashflags");
        return result;
    }
}
