/*
 * Recognizes a six-line computed jump (andi.w masking an index, lea of a table, asl.w, move.l, lea
 * and jmp) and replaces it with one jmp2 line listing all targets. The andi.w #$f mask limits the
 * index to 0 through 15 and asl.w #2 multiplies it by 4, so the table holds sixteen 4-byte
 * entries. Each entry is read from the binary as an offset from the table start, the table bytes
 * are recorded as a range on the optimizer, and the targets become (loc) labels.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class JumpTableRewriter extends LinePattern {
    private final boolean verbose = false;
    final M68kOptimizer context;

    protected JumpTableRewriter(M68kOptimizer context) {
        super("^andi.w$", 5);
        this.context = context;
    }


    // Matches andi.w / lea / asl.w / move.l / lea / jmp dispatching through a 16-entry jump table.
    @Override
    public PatternResult expand(List lines, int atLine, AsmLine line) {
        // Reads the five following lines; any mnemonic mismatch returns null so the pattern does
        // not apply at this line.
        AsmLine line2 = (AsmLine)lines.get(atLine + 1);
        AsmLine line3 = (AsmLine)lines.get(atLine + 2);
        AsmLine line4 = (AsmLine)lines.get(atLine + 3);
        AsmLine line5 = (AsmLine)lines.get(atLine + 4);
        AsmLine line6 = (AsmLine)lines.get(atLine + 5);
        if (!"lea".equals(line2.mnemonic)) return null;
        if (!"asl.w".equals(line3.mnemonic)) return null;
        if (!"move.l".equals(line4.mnemonic)) return null;
        if (!"lea".equals(line5.mnemonic)) return null;
        if (!"jmp".equals(line6.mnemonic)) return null;

        String src = line2.operands[1];
        String ref = line.operands[1];

        assert line.operands[1].equals(ref);
        assert line2.operands[1].equals(src);
        assert line3.operands[1].equals(ref);
        assert line4.operands[1].equals(ref);
        assert line5.operands[1].equals(src);

        assert "#$f".equals(line.operands[0]);
        assert "#$2".equals(line3.operands[0]);

        assert line4.operands[0].equals("$0(" + src + ',' + ref + ".w)");
        assert line5.operands[0].equals("$0(" + src + ',' + ref + ".l)");
        assert line6.operands[0].equals('(' + src + ')');
        // Drops the (loc) suffix and then the first character of the lea source before parsing the
        // rest as the table address.
        String addressExp = line2.operands[0].replace("(loc)", "");

        Address addrJmpTable = AddressFactory.parse(addressExp.substring(1));
        ArrayList<String> jltEntries = new ArrayList<String>();

        Address first = AddressFactory.ofAddress(addrJmpTable.address + 0);
        // The range ends 64 bytes past the start, which is 16 entries of 4 bytes.
        Address last = AddressFactory.ofAddress(addrJmpTable.address + 16 * 4);
        this.context.addRange(first, last, "jump table, 16 4-byte entries");

        for(int i = 0; i < 16; i++) {
            // An entry holding 0x40 in a table at 0x1000 sends that index to 0x1040.
            int codeAddr = this.context.options.readInt(first.address + i * 4);
            Address jmpTarget = AddressFactory.ofAddress(addrJmpTable.address + codeAddr);
            String label = '$' + jmpTarget.getHexAddress() + "(loc)";

            jltEntries.add(label);
        }

        String[] replacements = new String[]{
                "jmp2 " + ref + ".w," + StringUtil2.join(jltEntries, ",")
        };
        return new PatternResult(5, replacements);
    }
}
