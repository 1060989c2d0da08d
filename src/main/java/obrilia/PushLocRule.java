package obrilia;

import java.util.List;

public class PushLocRule extends BaseRule {
    protected PushLocRule() {
        super("^l\\.push$");
    }

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        // A push followed by a jump to 0x4b4c7(loc) is replaced with a nop
        if (pos + 1 < lines.size()) {
            AsmLine nextLine = lines.get(pos+1);
            if (nextLine.isJump() && ("0x4b4c7(loc)".equals(nextLine.operands[0]))) {
                    // The 1 makes the replacement cover the following jump as well as the push.
                    return new PatternResult(1, "nop");
            }
        }
        return null;
    }
}
