package obrilia;

import java.util.List;

/**
 * Reverses the byte order of a 32-bit operand
 * BSWAP r
 */
public class ByteSwap extends BaseRule {
    protected ByteSwap() {
        super("^l\\.bswap$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.args.length == 1 : line;
        String reg = line.args[0];
        // Register is both the input and the output of the byte swap macro.
        return new PatternResult("macro result=" + reg + ",_ia32_bswap,value=" + reg);
    }

}
