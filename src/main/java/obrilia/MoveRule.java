package obrilia;

import java.util.List;

/**
 * A 32-bit mov to or from a segment register moves 16 bits: "l.mov eax,ds" zero-extends the
 * segment into eax, "l.mov ds,eax" takes ax, and a memory operand is read or written as a word.
 */
public class MoveRule extends BaseRule {
    final Ia32ArrayRules rules;

    protected MoveRule(Ia32ArrayRules rules) {
        super("^l\\.mov$");
        this.rules = rules;
    }

    /**
     * Returns null when neither operand is a segment register, so the line is left to other rules.
     */
    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 2 : line;
        String dest = line.operands[0];
        String src = line.operands[1];
        boolean destSegment = isSegment(dest);
        boolean srcSegment = isSegment(src);
        if (!destSegment && !srcSegment) {
            return null;
        }
        // "l.mov eax,ds" becomes "w.movzx eax,ds".
        if (srcSegment && rules.settings.isRegister(dest) && rules.settings.getRegisterSize(dest) == 4) {
            return new PatternResult("w.movzx " + dest + "," + src);
        }
        if (destSegment && rules.settings.isRegister(src) && rules.settings.getRegisterSize(src) == 4) {
            // "l.mov ds,eax" becomes a word mov from the two-byte copy of eax.
            return new PatternResult("w.mov " + dest + "," + rules.settings.findSizedCopy(src, RegisterType.Reg_2));
        }
        // A memory operand or a register that is not four bytes wide is moved as a plain word.
        return new PatternResult("w.mov " + dest + "," + src);
    }

    private boolean isSegment(String operand) {
        return rules.settings.isRegister(operand) && rules.settings.isSegment(operand);
    }
}
