package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the M68k line rules, the twin of BaseRule: labels are written as $<address>(loc).
 */
public abstract class LinePattern extends PatternPreprocessor {
    /**
     * Group 1 is the address text without "$" and "(loc)": hex digits, an optional [n,m] part and
     * an optional .n part.
     */
    private static final Pattern LOC_PATTERN = Pattern.compile("^\\$([0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?)\\(loc\\)$");
    private static final String[] REGISTERS = {"d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7", "a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7"};

    protected LinePattern(String pattern) {
        super(pattern);
    }

    protected LinePattern(String pattern, int lineOffset) {
        super(pattern, lineOffset);
    }

    @Override
    protected String formatAddress(Address label) {
        // The form the M68k parser reads as a local target, e.g. $00001000.1(loc).
        return "$" + label + "(loc)";
    }

    /**
     * The size letter after the dot of the mnemonic, "l" for "move.l"; "l" when there is none.
     */
    protected static String sizeSuffix(AsmLine line) {
        int dot = line.mnemonic.lastIndexOf('.');
        return dot == -1 ? "l" : line.mnemonic.substring(dot + 1);
    }

    /**
     * The value of "#$fffffff8" (-8: hex is read as a 32-bit two's complement) or "#8".
     */
    protected static long immediate(String operand) {
        assert operand.startsWith("#") : operand;
        if (!operand.startsWith("#$")) {
            // A decimal value is parsed as written, sign included. Text that is not a number
            // throws NumberFormatException.
            return Long.parseLong(operand.substring(1));
        }
        long value = Long.parseLong(operand.substring(2), 16);
        // Values above 0x7fffffff wrap: $fffffff8 is 4294967288, and subtracting 2^32 gives -8.
        return value > 0x7fffffffL ? value - 0x100000000L : value;
    }

    /**
     * The address of a "$1000(loc)" operand, null for any other operand.
     */
    protected static Address locAddress(String operand) {
        Matcher m = LOC_PATTERN.matcher(operand);
        return m.matches() ? AddressFactory.parse(m.group(1)) : null;
    }

    /**
     * Expands a movem register list, "d0-d2/a5", into d0, d1, d2, a5 in movem order (d0 to a7).
     */
    protected static List<String> registerList(String list) {
        boolean[] selected = new boolean[REGISTERS.length];
        for (String part : StringUtil2.splitOn(list, '/')) {
            String[] range = StringUtil2.splitOn(part, '-');
            int from = registerIndex(range[0]);
            int to = range.length == 2 ? registerIndex(range[1]) : from;
            // A reversed range such as d3-d1 selects nothing, because from is greater than to.
            for (int k = from; k <= to; k++) {
                selected[k] = true;
            }
        }
        List<String> result = new ArrayList<String>();
        // The output follows REGISTERS order, not the order written, and repeated registers
        // collapse: "a5/d0/d0" gives d0, a5.
        for (int k = 0; k < REGISTERS.length; k++) {
            if (selected[k]) {
                result.add(REGISTERS[k]);
            }
        }
        return result;
    }

    private static int registerIndex(String name) {
        // "sp" is accepted as another name for a7.
        String register = "sp".equals(name) ? "a7" : name;
        for (int k = 0; k < REGISTERS.length; k++) {
            if (REGISTERS[k].equals(register)) {
                return k;
            }
        }
        // Any other name, including an empty part from "d0//d1", throws here.
        throw new IllegalArgumentException("Not a movem register: " + name);
    }
}
