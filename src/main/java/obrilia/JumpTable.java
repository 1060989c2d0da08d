package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognizes a bounds-checked jump through a table of 4-byte entries:
 * cmp al,0x5
 * ja default
 * and eax,0xff
 * jmp cs:[0x...(loc)+eax*4]
 */
public class JumpTable extends BaseRule {

    private final boolean ignoreCase = false;
    private final boolean allowGaps = false;
    final Ia32ArrayRules program;

    protected JumpTable(Ia32ArrayRules program) {
        // The 1 marks argument 1 as carrying addresses.
        super("^l\\.and$", 1);
        this.program = program;
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        // the and instruction needs a cmp and ja before it
        if (index < 2) {
            return null;
        }
        AsmLine linePrev2 = (AsmLine) allLines.get(index - 2);
        AsmLine linePrev1 = (AsmLine) allLines.get(index - 1);
        AsmLine lineThis = (AsmLine) allLines.get(index + 0);
        AsmLine lineNext1 = (AsmLine) allLines.get(index + 1);
        // substring(1) skips the size letter, so a cmp of any width is accepted.
        if (!linePrev2.mnemonic.substring(1).startsWith(".cmp")) {
            return null;
        }
        // values above the compared bound jump to the default case
        if (!"l.ja".equals(linePrev1.mnemonic)) {
            return null;
        }
        if (!"l.and".equals(lineThis.mnemonic)) {
            return null;
        }
        if (!"l.jmp".equals(lineNext1.mnemonic)) {
            return null;
        }
        String reg = linePrev2.args[0];
        String regLong = lineThis.args[0];
        assert linePrev2.args[0].equals(reg);
        assert lineThis.args[0].equals(regLong);
        assert lineNext1.args[0].startsWith("cs:[0x");// the jump table is expected in the code segment
        assert lineNext1.args[0].endsWith("(loc)+"+regLong+"*4]");// we only support jump tables that use dword size elements
        String mask;
        String wb;
        // eax paired with a cmp on ax means a word index and mask 0xffff; eax paired with al means
        // a byte index and mask 0xff.
        if (regLong.equals("e" + reg)) {
            mask = "0xffff";
            wb = "w";
        } else if (regLong.equals("e" + reg.replace('l', 'x'))) {
            mask = "0xff";
            wb = "b";
        } else {
            throw new RuntimeException();
        }
        assert lineThis.args[1].equals(mask);
        assert linePrev2.args[1].startsWith("0x");
        // The cmp bound is the highest valid index, so a bound of 0x5 gives 6 entries.
        int elements = Integer.parseInt(linePrev2.args[1].substring(2), 16) + 1;// a stored 7 means 8 cases
        Address from = AddressFactory.ofAddress(Integer.parseInt(lineNext1.operands[0].replace("cs:[0x", "").replace("(loc)+"+regLong+"*4]", ""), 16));
        // Table ends after 4 bytes per entry, so 6 entries starting at 0x1000 end at 0x1018.
        Address to = AddressFactory.ofAddress(from.address + 4 * elements);
        // The table range is registered as data so its bytes are not decoded as instructions.
        program.addRange(from, to, "jump table " + elements + " 4-byte entries");

        List<String> preserveLabels = new ArrayList<String>();
        for (int i = 0; i < elements; i++) {
            // Each dword in the table is read as a target address and kept as a label in the
            // rewritten jump.
            Address address = AddressFactory.ofAddress(program.options.readInt(from.address + 4 * i));
            preserveLabels.add("0x" + address.getHexAddress() + "(loc)");
        }
        // The 1 indicates that one more line, the jmp, is consumed along with the and.
        return new PatternResult(1, wb + ".jmp2 " + reg + "," + StringUtil2.join(preserveLabels, ","));
    }

}
