package obrilia;

import java.util.List;

/**
 * A 16-bit "int N" becomes a deferred interrupt call with its address, number and the ax
 * registers; DeferredCallPass turns it into an interrupt hint once these are constants.
 */
public class ProbeRule extends BaseRule {
    protected ProbeRule() {
        // Matches the 16-bit 'w.' and the 32-bit 'l.' forms; every other 32-bit interrupt returns
        // null.
        super("^[wl]\\.int$");
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 1 : line;
        // Empty for the first line, so neither exit test below can match there.
        String before = index > 0 ? ((AsmLine) lines.get(index - 1)).format() : "";
        // 32-bit: only the Linux exit (int 0x80 with eax = 1) changes: the program ends after it.
        if (line.mnemonic.startsWith("l."))
            return "0x80".equals(line.operands[0]) && before.matches("^~?l\\.mov eax,0x1$") ? new PatternResult(line.format(), "terminated") : null;
        // The ax, al and ah registers are passed by name so a later pass can read them once they
        // are constants.
        PatternResult result = new PatternResult("macro _ia32_deferredInterrupt,addr=0x" + Long.toHexString(line.getAddress().address)
                + ",interrupt=" + line.operands[0] + ",al=al,ah=ah,ax=ax");
        // DOS function 0x4c (ah = 0x4c, set by the line before) ends the program: nothing follows.
        if ("0x21".equals(line.operands[0]) && before.matches("^~?(w\\.mov ax,0x4c..|b\\.mov ah,0x4c)$"))
            result.addReplacements("terminated");
        // DOS exit or not, the deferred call itself is always emitted.
        return result;
    }
}
