/*
 * Rewrites the one assembly line whose address text, prefixed with "0x", equals a fixed value into
 * a compare and branch pair. The "^.*$" pattern lets every line reach apply, and all other lines
 * get null.
 */
package obrilia;

import java.util.List;

public class AddressPatchRule extends LinePattern {

    protected AddressPatchRule() {
        super("^.*$");
    }


    @Override
    public PatternResult apply(List importer, int currentIndex, AsmLine line) {
        if ("0x00039560.0".equals("0x" + line.getAddress())) {
            return new PatternResult(new String[]{
                    "cmp.w d7,d5",
                    "bgt.w $3956c",
            });
        } else {
            return null;
        }
    }
}
