package obrilia;

import java.util.List;

/**
 * "xor r,r" and "sub r,r" set r to 0 without depending on its old value; the flags are those
 * of "test" on the zero result.
 */
public class ZeroRule extends BaseRule {
    protected ZeroRule() {
        super("^[bwl]\\.(xor|sub)$");
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 2 : line;
        String dest = line.operands[0];
        // Only a register operand: memory operands contain brackets, immediates start with 0x.
        if (!dest.equals(line.operands[1]) || dest.contains("[") || dest.startsWith("0x")) {
            // Null gives no replacement for this line.
            return null;
        }
        String size = line.mnemonic.substring(0, 2);
        // The register is zeroed first, then tested against itself so the flags fit a zero result.
        return new PatternResult("~" + size + "mov " + dest + ",0x0", size + "test " + dest + "," + dest);
    }
}
