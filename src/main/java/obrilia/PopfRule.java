/*
 * Handles w.popf and l.popfd by popping into tp or etp. It then splits that value into the eight
 * eflags_* variables with the W or L separation macro.
 */
package obrilia;

import java.util.List;

public class PopfRule extends BaseRule {
    protected PopfRule() {
        super("^(w\\.popf|l\\.popfd)$");
    }

    /*
     * Apply the same operation as a normal pop,
     * followed by a flags separation operation
     */

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        boolean shortInstruction = matchLine.mnemonic.startsWith("w.");
        String regName = shortInstruction ? "tp" : "etp";
        String macroSuffix = shortInstruction ? "W" : "L";
        PatternResult result = new PatternResult();
        // The pop must come first because the separation macro reads the popped register.
        result.addReplacements("pop "+regName);
        result.addReplacements("macro o=eflags_of,d=eflags_df,i=eflags_if,s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf,_ia32_separateFlags"+macroSuffix+",value="+regName);
        return result;
    }
}
