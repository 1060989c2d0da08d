package obrilia;

import java.util.List;

/**
 * A 16-bit "int N" becomes a deferred interrupt call with its address, number and the ax
 * registers; DeferredCallPass turns it into an interrupt hint once these are constants.
 */
public class ProbeRule extends BaseRule {
    protected ProbeRule() {
        super("^w\\.int$");
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 1 : line;
        return new PatternResult("macro _ia32_deferredInterrupt,addr=0x" + Long.toHexString(line.getAddress().address)
                + ",interrupt=" + line.operands[0] + ",al=al,ah=ah,ax=ax");
    }
}
