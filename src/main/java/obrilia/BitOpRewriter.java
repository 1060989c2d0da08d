/*
 * Rewrites the bit instructions bset, bclr and bchg into a mask built by shifting 1 in the scratch
 * register t0, then an or, an and with the complement, or an eor on the destination, and finally
 * marks flags undefined. For example "bset.b #3,(a0)" becomes "moveq.l #1,t0", "lsl.l #3,t0",
 * "or.b t0,(a0)", "undefFlags".
 */
package obrilia;

import java.util.List;

public class BitOpRewriter extends LinePattern {

    protected BitOpRewriter() {
        super("^b.*$");
    }


    @Override
    public PatternResult expand(List list, int i, AsmLine line) {
        String r0;
        String r1;
        String r2;
        String r3;
        // The size suffix, "bset.b" on memory and "bset.l" on a register, selects the size of the
        // logic operation applied to the destination.
        String command = line.mnemonic.replaceAll("\\.[bl]$", "");
        // Only a ".b" suffix gives byte size; ".l" and no suffix both give long.
        String size = line.mnemonic.endsWith(".b") ? "b" : "l";
        if ("bset".equals(command)) {

            assert line.operands.length == 2;
            return new PatternResult(new String[]{"moveq.l #1,t0", "lsl.l " + line.operands[0] + ",t0", "or." + size + " t0," + line.operands[1], "undefFlags"});
        } else if ("bclr".equals(command)) {


            assert line.operands.length == 2;

            r0 = "moveq.l #1,t0";
            r1 = "lsl.l " + line.operands[0] + ",t0";
            r2 = "not.l t0";
            r3 = "and." + size + " t0," + line.operands[1];
            return new PatternResult(new String[]{r0, r1, r2, r3, "undefFlags"});
        } else if ("bchg".equals(command)) {

            assert line.operands.length == 2;
            return new PatternResult(new String[]{"moveq.l #1,t0", "lsl.l " + line.operands[0] + ",t0", "eor." + size + " t0," + line.operands[1], "undefFlags"});
        } else {
            return null;
        }
    }
}
