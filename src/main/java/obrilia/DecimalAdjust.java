package obrilia;

import java.util.List;

/**
 * Decimal Adjust,
 * DAA - Decimal Adjust AL after Addition
 * DAS - Decimal Adjust AL after Subtraction
 */
public class DecimalAdjust extends BaseRule {
    final Ia32ArrayRules program;

    protected DecimalAdjust(Ia32ArrayRules program) {
        super("^.\\.(daa|das)$");
        this.program = program;
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        if (line.mnemonic.endsWith(".daa")) {
            assert line.args.length == 0;
            // daa also reads CF, which das also passes to the macro.
            return new PatternResult("macro newA=eflags_af,newC=eflags_cf,newS=eflags_sf,newZ=eflags_zf,newP=eflags_pf,newAl=al,_ia32_daa,al=al,a=eflags_af,c=eflags_cf",
                    "undef eflags_of");
        }
        if (line.mnemonic.endsWith(".das")) {
            assert line.args.length == 0;
            // Output parameter for al is named newV here, not newAl as in daa.
            return new PatternResult("macro newA=eflags_af,newC=eflags_cf,newS=eflags_sf,newZ=eflags_zf,newP=eflags_pf,newV=al,_ia32_das,al=al,a=eflags_af,c=eflags_cf",
                    "undef eflags_of");
        }
        throw new RuntimeException("Unknown line "+line);
    }

}
