package obrilia;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * lea of a plain location, e.g. "l.lea eax,ds:[0x4010(loc)]", is the location's own address
 * without a segment base, so it becomes "l.lea eax,0x4010(loc)".
 */
public class LeaRule extends BaseRule {
    /**
     * Accepts any segment prefix cs..ss, an optional [..] part and an optional .N part. Group 1
     * keeps the text inside the outer brackets verbatim.
     */
    private static final Pattern LOCATION = Pattern.compile("^[cdefgs]s:\\[(0x[0-9a-f]+(\\[[^\\]]*\\])?(\\.\\d+)?\\(loc\\))\\]$");

    protected LeaRule() {
        super("^[wl]\\.lea$");
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 2 : line;
        Matcher matcher = LOCATION.matcher(line.operands[1]);
        if (!matcher.matches()) {
            // A null result means this rule does not match the line.
            return null;
        }
        return new PatternResult(line.mnemonic + " " + line.operands[0] + "," + matcher.group(1));
    }
}
