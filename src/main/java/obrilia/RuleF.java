/*
 * Expands movem against a fixed memory address into one move per register, with the address
 * stepped for each register. A register-relative base is rebuilt by relative and an absolute (loc)
 * address by absolute. Operands that are not a plain base with a displacement leave the line
 * unmatched.
 */
package obrilia;

import java.util.List;

/**
 * movem between registers and a memory block, "movem.l d2-d3,$-8(a6)" or "movem.l (a0),d0-d1",
 * becomes one move per register at rising offsets. Loads of words are sign-extended to the whole
 * register; no flags change.
 */
public class RuleF extends LinePattern {
    final M68kOptimizer owner;

    protected RuleF(M68kOptimizer owner) {
        super("^movem\\.[wl]$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        if (line.operands.length != 2) {
            return null;
        }
        // The direction comes from the parenthesis: a memory first operand means a load into the
        // register list.
        boolean load = isMemory(line.operands[0]);
        String memory = load ? line.operands[0] : line.operands[1];
        // Post-increment, pre-decrement and indexed operands return null, since only a base plus a
        // fixed displacement can be stepped per register.
        if (!isMemory(memory) || memory.endsWith("+") || memory.startsWith("-") || memory.contains(",")) {
            return null;
        }
        String suffix = sizeSuffix(line);
        // Word transfers advance 2 bytes and long ones 4; the first register uses the base address
        // itself.
        int step = "w".equals(suffix) ? 2 : 4;
        PatternResult result = new PatternResult();
        int offset = 0;
        for (String register : registerList(load ? line.operands[1] : line.operands[0])) {
            String address = memory.endsWith("(loc)") ? absolute(memory, offset) : relative(memory, offset);
            // A data register gets an explicit ext.l after a word load. An address register takes
            // movea, which widens a word to the whole register by itself.
            if (load && "w".equals(suffix) && register.startsWith("d")) {
                result.addReplacements("~move.w " + address + "," + register, "~ext.l " + register);
            } else if (load) {
                result.addReplacements("~" + (register.startsWith("d") ? "move." : "movea.") + suffix + " " + address + "," + register);
            } else {
                result.addReplacements("~move." + suffix + " " + register + "," + address);
            }
            offset += step;
        }
        return result;
    }

    private static boolean isMemory(String operand) {
        return operand.contains("(");
    }

    private String relative(String memory, int offset) {
        ParsedOperand operand = owner.parseOperand(memory);
        int displacement = operand.offset + offset;
        // A negative sum is written with the minus after the dollar sign: a base of $-8(a6) at
        // offset 4 gives $-4(a6).
        String text = displacement < 0 ? "$-" + Integer.toHexString(-displacement) : "$" + Integer.toHexString(displacement);
        return text + "(" + operand.base + ")";
    }

    private static String absolute(String memory, int offset) {
        Address address = AddressFactory.parse(memory.replace("(loc)", "").substring(1));
        // The parsed address plus the offset is printed in hex and keeps the (loc) marker.
        return "$" + Long.toHexString(address.address + offset) + "(loc)";
    }
}
