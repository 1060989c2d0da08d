/*
 * Chooses the ordered list of line rewrite rules for each processing pass and holds operand
 * helpers that those rules call back into. The control-flow pass creates one labels set and one
 * refs list and hands the same objects to several stages, with the collectors that get them placed
 * ahead of the rules that also get them. Any other pass runs per-line rewriters such as the bit-op
 * and clr expansions. The helpers read register names through the context inherited from
 * LinePreprocessor.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M68kOptimizer extends LinePreprocessor {
    static final Logger logger = Logger.forClass(M68kOptimizer.class);
    private static final boolean debugFlag = false;
    /**
     * Matches an a or d register number anywhere in the text, for example inside "(a3)+".
     */
    static final Pattern addrRegPattern = Pattern.compile("[ad][0-7]");
    static final Pattern addrRegParenPattern = Pattern.compile("^\\(a[0-7]\\)$");
    /**
     * Matches the postincrement form "(aN)+" anywhere in the text, while dispPattern matches the
     * predecrement form "-(aN)".
     */
    static final Pattern indexedPattern = Pattern.compile("\\(a.\\)\\+");
    static final Pattern dispPattern = Pattern.compile("-\\(a.\\)");
    /**
     * Group 1 is the hex address with an optional ".digits" part: "#$1a2c(loc)" gives "1a2c" and
     * "$400.2(loc)" gives "400.2".
     */
    static final Pattern referencePattern = Pattern.compile("^#?\\$([0-9a-f]+(\\.[0-9]+)?)\\(loc\\)$");

    public M68kOptimizer(AsmProgram model, MethodEmitter emitter, BinaryReader reader, Context context) {
        super(model, emitter, reader, context);
    }


    @Override
    public List preprocess(ProcessingKind kind) {
        List lines;
        if (kind == ProcessingKind.MAY_CHANGE_CONTROL_FLOW) {
            // labels and refs are created on each call, so nothing collected carries over between
            // preprocess runs.
            HashSet labels = new HashSet();
            ArrayList refs = new ArrayList();
            lines = enabledOf(
                    new SymbolSetCollector(this, labels), new RuleA(), new ReferenceCollector(this, refs),
                    new LabelCollector(this, labels), new RuleB(refs),
                    new JsrTransformRule(this, labels), new RuleC(this), new JumpTableRewriter(this),
                    new RuleD(this), new RuleE(this),
                    new RuleF(this), new RuleG(this), new RuleH(this), new RuleI(this),
                    new DbRewriter(this), new RuleJ(this), new ShiftRepeatRule(), new AddressPatchRule(), new RuleK(),
                    new RuleL());
        } else {
            lines = enabledOf(new RuleM(),
                    new RuleN(this), new RuleO(this), new RuleP(this), new RuleQ(),
                    new BitOpRewriter(), new RuleR(), new ExgRewriter(), new ClearRewriter(this),
                    new RuleS(), new RuleT(), new RuleU(), new RuleV());
        }

        return lines;
    }


    // parses "(reg)" operands and "$offset(reg)" operands with a hex offset
    ParsedOperand parseOperand(String operand) {
        ParsedOperand result;
        // A four-character operand is taken as "(rN)": "(a5)" yields register a5 with offset 0.
        if (operand.length() == 4) {
            String registerName = operand.substring(1, 3);

            assert this.context.isRegisterName(registerName);
            result = new ParsedOperand(registerName, 0);
            return result;
        } else if ("$0(a0,d6.l)".equals(operand)) {
            return new ParsedOperand("a0", "d6", 0);
        } else {
            // Otherwise the form is "$hex(rN)": "$1c(a6)" leaves "1c(a6)", last is 6, the register
            // is "a6" and "1c" parses to 28; the offset is always read as hex.
            assert operand.charAt(0) == '$';

            String substring = operand.substring(1);
            int last = substring.length();
            String rx = substring.substring(last - 3, last - 1);

            assert substring.charAt(last - 1) == ')';

            assert substring.charAt(last - 4) == '(' : substring;

            assert this.context.isRegisterName(rx);

            String offStr = substring.substring(0, last - 4);
            if (logger.isEnabled()) {
            }

            return new ParsedOperand(rx, Integer.parseInt(offStr, 16));
        }
    }

    /**
     * Adds the targets of every call in the lines: these are the functions a jump may be turned
     * into a jsr to.
     */
    void collectLabels(List lines, Set labels) {
        for (AsmLine line : (List<AsmLine>) lines) {
            // Dirty lines are skipped, and the set drops repeated targets.
            if (!line.isDirty() && line.isCall()) {
                labels.addAll(line.getTargetsList());
            }
        }
    }

    /**
     * Returns the locations whose address is taken, by an immediate "#$1000(loc)" or as the source
     * of a lea, in line order.
     */
    List findReferences(List lines) {
        List result = new ArrayList();
        for (AsmLine line : (List<AsmLine>) lines) {
            for (int i = 0; i < line.operands.length; i++) {
                String operand = line.operands[i];
                Matcher m = referencePattern.matcher(operand);
                // An operand counts if it is an immediate or the first operand of lea: "lea
                // $2000(loc),a0" is collected but "move.l $2000(loc),d0" is not; repeats stay in
                // the list.
                if (m.matches() && (operand.startsWith("#") || ("lea".equals(line.mnemonic) && i == 0))) {
                    result.add(AddressFactory.parse(m.group(1)));
                }
            }
        }
        return result;
    }
}
