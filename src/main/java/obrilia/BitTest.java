/*
 * Expands bt, btc, btr and bts into temporary copies, a macro that stores the tested bit in CF,
 * and for the modifying forms a second macro plus a write-back. CF always receives the bit value
 * from before any change, because the test macro runs first.
 */
package obrilia;

import java.util.List;

/**
 * bit test operations
 */
public class BitTest extends BaseRule {

    protected BitTest() {
        super("^[wl]\\.(bt|((lock )?(btc|btr|bts)))$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        PatternResult m = new PatternResult();

        // The names are swapped relative to their roles: src holds the first operand, whose bit is
        // tested, and dst holds the bit number.
        String dst = line.args[1];
        String src = line.args[0];
        String wl = line.mnemonic.substring(0, 1);
        String WL = wl.toUpperCase();
        String regT = "w".equals(wl) ? "tp" : "etp";
        String regU = "w".equals(wl) ? "up" : "eup";

        m.addReplacements("~" + wl + ".mov " + regT + "," + src);
        m.addReplacements("~" + wl + ".mov " + regU + "," + dst);
        m.addReplacements("macro result=eflags_cf,_isBitSet" + WL + ",value=" + regT + ",bitNo=" + regU);
        // Only btc, btr and bts change the value held in regT and copy it back to the first
        // operand; plain bt writes nothing back. A lock prefix does not affect these suffix tests.
        if (line.mnemonic.endsWith("btc")) {
            m.addReplacements("macro result=" + regT + ",_negateBit" + WL + ",value=" + regT + ",bitNo=" + regU);
            m.addReplacements("~" + wl + ".mov " + src + "," + regT);
        } else if (line.mnemonic.endsWith("btr")) {
            m.addReplacements("macro result=" + regT + ",_clearBit" + WL + ",value=" + regT + ",bitNo=" + regU);
            m.addReplacements("~" + wl + ".mov " + src + "," + regT);
        } else if (line.mnemonic.endsWith("bts")) {
            m.addReplacements("macro result=" + regT + ",_setBit" + WL + ",value=" + regT + ",bitNo=" + regU);
            m.addReplacements("~" + wl + ".mov " + src + "," + regT);
        }
        m.addReplacements("undef eflags_of", "undef eflags_sf", "undef eflags_af", "undef eflags_pf");

        return m;
    }

}
