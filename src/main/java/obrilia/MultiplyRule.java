/*
 * Rewrites mul and imul into widening multiply macros that leave the full product in temporaries,
 * copy its parts to the target registers and set carry and overflow. One-operand forms use the
 * implicit al, ax or eax accumulator. Two- and three-operand forms are signed and write an
 * explicit destination. Every path marks sign, zero, auxiliary and parity as undefined.
 */
package obrilia;

import java.util.List;

public class MultiplyRule extends BaseRule {
    static final boolean assertionsDisabled = !Ia32ArrayRules.class.desiredAssertionStatus();

    final Ia32ArrayRules rewriter;

    protected MultiplyRule(Ia32ArrayRules rewriter) {
        super("^[lwb]\\.(i)?mul$");
        this.rewriter = rewriter;
    }

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        String signMode = matchLine.mnemonic.contains("imul") ? "signed" : "unsigned";
        int size;
        if (matchLine.mnemonic.startsWith("b.")) {
            size = 1;
        }
        else if (matchLine.mnemonic.startsWith("w.")) {
            size = 2;
        }
        else if (matchLine.mnemonic.startsWith("l.")) {
            // The owning rewriter's settings decide whether the lone operand is a byte register,
            // so l.mul bl is handled as an 8-bit multiply.
            if (matchLine.operands.length == 1 &&
                    rewriter.settings.isByteRegister(matchLine.operands[0])) {
                size = 1;
            }
            else {
                size = 4;
            }
        }
        else {
            throw new RuntimeException("Bad line "+matchLine);
        }
        // The product lands in tp and is copied to ax. Multiplying the new al by 0x1 re-widens the
        // low byte, so for imul ax equals tp exactly when the product fits in one byte, while mul
        // just tests ah against zero. Carry and overflow are set when that compare is unequal.
        if (matchLine.operands.length == 1 && size == 1) {
            return new PatternResult(
                    signMode+"Mult112 al,"+matchLine.operands[0]+",tp",
                    "w.mov ax,tp",
                    signMode+"Mult112 al,0x1,tp",
                    "signed".equals(signMode) ? "w.cmp ax,tp" : "b.cmp ah,0x0",
                    "setflag c,!z",
                    "setflag o,!z",
                    "undef eflags_sf",
                    "undef eflags_zf",
                    "undef eflags_af",
                    "undef eflags_pf"
                    );
        }
        if (matchLine.operands.length == 1 && size == 2) {
            return new PatternResult(
                    signMode+"Mult224 ax,"+matchLine.operands[0]+",etp",
                    "macro result=ax,_getLowWordL,base=etp",
                    "macro result=dx,_getHighWordL,base=etp",
                    signMode+"Mult224 ax,0x1,eup",
                    "signed".equals(signMode) ? "l.cmp etp,eup" : "w.cmp dx,0x0",
                    "setflag c,!z",
                    "setflag o,!z",
                    "undef eflags_sf",
                    "undef eflags_zf",
                    "undef eflags_af",
                    "undef eflags_pf"
                    );
        }
        // The two movs show that etp holds the high half and eup the low half. The second multiply
        // refills etp with the widened eax for the signed check.
        if (matchLine.operands.length == 1 && size == 4) {
            return new PatternResult(
                    signMode+"Mult448 eax,"+matchLine.operands[0]+",etp,eup",
                    "l.mov edx,etp",
                    "l.mov eax,eup",
                    signMode+"Mult448 eax,0x1,etp,eup",
                    "signed".equals(signMode) ? "l.cmp edx,etp" : "l.cmp edx,0x0",
                    "setflag c,!z",
                    "setflag o,!z",
                    "undef eflags_sf",
                    "undef eflags_zf",
                    "undef eflags_af",
                    "undef eflags_pf"
                    );
        }
        // Handle 2 and 3 arg cases separately
        assert(assertionsDisabled || (matchLine.operands.length == 2 || matchLine.operands.length == 3))
                : "Bad line "+matchLine;
        assert(assertionsDisabled || "signed".equals(signMode)); // 8-bit 2/3 args don't exist
        assert(assertionsDisabled || (size == 2 || size == 4));

        String result;
        String in0;
        String in1;
        // With two operands the destination is also the first factor, so imul ecx,edx multiplies
        // ecx by edx into ecx.
        if (matchLine.operands.length == 2) {
            result = in0 = matchLine.operands[0];
            in1 = matchLine.operands[1];
        }
        else {
            result = matchLine.operands[0];
            in0 = matchLine.operands[1];
            in1 = matchLine.operands[2];
        }
        // Only the low word of the product is stored, but the full product in etp still drives carry
        // and overflow.
        if (size == 2) {
            return new PatternResult(
                    signMode+"Mult224 "+in0+","+in1+",etp",
                    "macro result="+result+",_getLowWordL,base=etp",
                    signMode+"Mult224 "+result+",0x1,eup",
                    "l.cmp etp,eup",
                    "setflag c,!z",
                    "setflag o,!z",
                    "undef eflags_sf",
                    "undef eflags_zf",
                    "undef eflags_af",
                    "undef eflags_pf"
                    );
        }
        // The code uses result as scratch for the high half of the re-widened low product and
        // compares it with the true high half in etp. The low half in eup is stored only
        // afterwards, so the final mov must stay after the compare.
        return new PatternResult(
                signMode+"Mult448 "+in0+","+in1+",etp,eup",
                signMode+"Mult448 eup,0x1,"+result+",eup",
                "l.cmp etp,"+result,
                "setflag c,!z",
                "setflag o,!z",
                "l.mov "+result+",eup",
                "undef eflags_sf",
                "undef eflags_zf",
                "undef eflags_af",
                "undef eflags_pf"
                );
    }
}
