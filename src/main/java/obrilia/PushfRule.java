/*
 * Handles w.pushf and l.pushfd by packing the eight eflags_* variables into tp or etp with the W
 * or L combine macro and then pushing that register. This is the reverse of the popf rewrite.
 */
package obrilia;

import java.util.List;

public class PushfRule  extends BaseRule {
    protected PushfRule() {
        super("^(w\\.pushf|l\\.pushfd)$");
    }

    /*
     * Combine the flags into a temporary register, then push it
     */

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        boolean shortInstruction = matchLine.mnemonic.startsWith("w.");
        String regName = shortInstruction ? "tp" : "etp";
        String macroSuffix = shortInstruction ? "W" : "L";
        PatternResult result = new PatternResult();
        result.addReplacements("macro result="+regName+",_ia32_combineFlags"+macroSuffix+",o=eflags_of,d=eflags_df,i=eflags_if,s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf");
        result.addReplacements("push "+regName);
        return result;
    }
}
