package obrilia;

import java.util.List;

/**
 * Conditional move (CMOVcc).
 * The condition code is taken from the mnemonic and the move is expanded into
 * a conditional jump around a plain mov.
 */
public class ConditionalMove extends BaseRule {

    protected ConditionalMove() {
        super("^[wl]\\.cmov.*$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.args.length == 2 : line;
        String reg = line.args[0];
        String src = line.args[1];
        // Strips the size prefix and cmov, leaving a one- or two-letter condition code such as e
        // or ne.
        String cc = line.mnemonic.replaceAll("^[wl]\\.cmov", "");
        assert cc.length() == 1||cc.length() == 2;
        // When the condition holds, jump to L1 and perform the mov; otherwise jump past it to L2.
        return new PatternResult("j"+cc+" L1",
                "jmp L2",
                "L1: nop",
                "mov "+reg+","+src,
                "L2: nop");
    }

}
