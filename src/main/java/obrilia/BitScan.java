/*
 * Rewrites bsf and bsr into a copy of the source into a temporary, followed by a macro that writes
 * the bit position to the destination and the zero result to ZF. The mnemonic suffix picks the
 * least or most significant variant, and all other flags except ZF are undefined.
 */
package obrilia;

import java.util.List;

/**
 * bit scan operations
 */
public class BitScan extends BaseRule {

    protected BitScan() {
        super("^[wl]\\.(bsf|bsr)$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        PatternResult m = new PatternResult();

        String dst = line.args[0];
        String src = line.args[1];
        String wl = line.mnemonic.substring(0, 1);
        String WL = wl.toUpperCase();
        // The size prefix picks the temporary, tp for w and etp for l, and the macro suffix, so
        // l.bsr eax,ebx calls _ia32_findMostSignificantBitSetL with v=etp.
        String regT = "w".equals(wl)?"tp":"etp";

        String msb = line.mnemonic.contains("bsr") ? "Most" : "Least";
        m.addReplacements("~"+wl+".mov "+regT+","+src);
        m.addReplacements("macro pos="+dst+",zero=eflags_zf,_ia32_find"+msb+"SignificantBitSet"+WL+",v="+regT);
        m.addReplacements("undef eflags_cf");
        m.addReplacements("undef eflags_of");
        m.addReplacements("undef eflags_sf");
        m.addReplacements("undef eflags_af");
        m.addReplacements("undef eflags_pf");

        return m;
    }

}
