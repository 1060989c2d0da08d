package obrilia;

import java.util.List;

/**
 * lahf: ah gets the flags s, z, a, p and c packed as the low byte of the flags register; the
 * mirror of SahfHandler.
 */
public class FlagRule extends BaseRule {
    protected FlagRule() {
        // Matches exactly w.lahf or l.lahf.
        super("^[wl]\\.lahf$");
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        // lahf has no operands; any operand means the line is not this instruction.
        assert line.operands.length == 0 : line;
        return new PatternResult("macro result=ah,_ia32_combineFlagsB,s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf");
    }
}
