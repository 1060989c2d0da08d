/*
 * Expands div and idiv into size-specific division pseudo-instructions whose quotient and
 * remainder land in temporaries, then copies them into the architectural result registers. The
 * operand width comes from the mnemonic prefix, except that an l. form with a byte operand is
 * treated as 8-bit. Every flag is left undefined.
 */
package obrilia;

import java.util.List;

/**
 * unsigned and signed division operations
 */
public class Divide extends BaseRule {
    final Ia32ArrayRules program;

    protected Divide(Ia32ArrayRules program) {
        super("^[lwb]\\.(i)?div$");
        this.program = program;
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        // s becomes the pseudo-instruction prefix, for example signedDiv8444 for l.idiv and
        // unsignedDiv2111 for b.div.
        String s = line.mnemonic.contains("idiv")?"signed":"unsigned";

        assert line.args.length == 1;
        int bytes;
        if (line.mnemonic.startsWith("b.")) {
            bytes = 1;
        } else if (line.mnemonic.startsWith("w.")) {
            bytes = 2;
        } else if (line.mnemonic.startsWith("l.")) {
            // An l. mnemonic can still carry an 8-bit divisor, and the operand size then decides
            // the width.
            if (program.settings.isByteOperand(line.args[0])) {
                bytes = 1;
            } else {
                bytes = 4;
            }
        } else {
            throw new RuntimeException("Bad line " + line);
        }
        // For w.div bx, etp is zeroed, ax is placed in its low word and dx in its high word,
        // unsignedDiv4222 etp,bx,tp,up runs, then tp goes to ax and up to dx.
        PatternResult m = new PatternResult();
        if (bytes == 1) {
            // ax divided by an 8-bit operand: quotient in al, remainder in ah
            m.addReplacements(
                    s + "Div2111 ax," + line.args[0] + ",tl,ul",
                    "b.mov al,tl",
                    "b.mov ah,ul");
        } else if (bytes == 2) {
            // dx:ax divided by a 16-bit operand: quotient in ax, remainder in dx
            m.addReplacements(
                    "l.mov etp,0x0",
                    "macro result=etp,_setLowWordL,base=etp,newValue=ax",
                    "macro result=etp,_setHighWordL,base=etp,newValue=dx",
                    s + "Div4222 etp," + line.args[0] + ",tp,up",
                    "w.mov ax,tp",
                    "w.mov dx,up");
        } else if (bytes == 4) {
            // edx:eax divided by a 32-bit operand: quotient in eax, remainder in edx
            m.addReplacements(
                    s + "Div8444 edx,eax," + line.args[0] + ",etp,eup",
                    "l.mov eax,etp",
                    "l.mov edx,eup");
        } else {
            throw new RuntimeException(String.valueOf(line));
        }
        // Division leaves CF, OF, SF, ZF, AF and PF undefined, so all six are marked after
        // whichever branch ran.
        m.addReplacements(
                "undef eflags_cf",
                "undef eflags_of",
                "undef eflags_sf",
                "undef eflags_zf",
                "undef eflags_af",
                "undef eflags_pf");
        return m;
    }
}
