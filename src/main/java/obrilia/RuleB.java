package obrilia;

import java.util.List;

/**
 * Turns "lea $x(loc),aN" followed by "jsr (aN)" or "jmp (aN)" into a direct call or jump to $x
 * when $x is one of the collected references. The lea is kept, so aN still holds the address.
 */
public class RuleB extends LinePattern {
    private final List refs;

    protected RuleB(List refs) {
        super("^lea$", 1);
        this.refs = refs;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        String source = line.operands[0];
        if (line.operands.length != 2 || !source.startsWith("$") || !source.endsWith("(loc)")) {
            return null;
        }
        AsmLine next = lines.get(i + 1);
        if (!"jsr".equals(next.mnemonic) && !"jmp".equals(next.mnemonic)) {
            return null;
        }
        // The jump must go through the very register the lea loaded: "lea $x(loc),a0" then "jsr
        // (a0)".
        if (next.operands.length != 1 || !next.operands[0].equals("(" + line.operands[1] + ")")) {
            return null;
        }
        // Strips the leading '$' and the "(loc)": "$1000(loc)" parses as "1000".
        Address target = AddressFactory.parse(source.replace("(loc)", "").substring(1));
        if (!refs.contains(target)) {
            return null;
        }
        // The lea text is kept unchanged, and the register jump becomes a direct one to $x.
        return new PatternResult(1, line.format(), next.mnemonic + " " + source);
    }
}
