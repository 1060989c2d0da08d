/*
 * Expands the ASCII adjust instructions aaa, aas, aad and aam into macro calls that take AL, AH
 * and the flags as inputs and outputs, then marks the flags that are left undefined. The suffix
 * after the size character picks the branch, and any other mnemonic throws.
 */
package obrilia;

import java.util.List;

/**
 * Adjust after addition / subtraction / multiplication / division
 *
 */
public class AsciiAdjust extends BaseRule {

    protected AsciiAdjust() {
        // The leading dot accepts any one size character, so b.aaa and l.aaa both match; the
        // branches below test only the suffix.
        super("^.\\.(aaa|aad|aas|aam)$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        if (line.mnemonic.endsWith(".aaa")) {
            assert line.args.length == 0;
            // The macro reads the old AF as a and writes the new AF, CF, AL and AH; OF, SF, ZF and
            // PF are left undefined.
            return new PatternResult("macro newA=eflags_af,newC=eflags_cf,newAl=al,newAh=ah,_ia32_aaa,al=al,ah=ah,a=eflags_af",
                    "undef eflags_of", "undef eflags_sf", "undef eflags_zf", "undef eflags_pf");
        }
        if (line.mnemonic.endsWith(".aad")) {
            assert line.args.length == 1;
            // The single operand is copied into temporary tl first so the macro receives it as v;
            // trashflags comes before the undef lines for AF, CF and OF.
            return new PatternResult("~mov tl," + line.args[0], "macro newAl=al,newAh=ah,_ia32_aad,ah=ah,al=al,v=tl",
                    "trashflags", "undef eflags_af", "undef eflags_cf", "undef eflags_of");
        }
        if (line.mnemonic.endsWith(".aam")) {
            assert line.args.length == 1;
            return new PatternResult("~mov tl," + line.args[0], "macro newAl=al,newAh=ah,_ia32_aam,al=al,ah=ah,v=tl",
                    "trashflags", "undef eflags_af", "undef eflags_cf", "undef eflags_of");
        }
        if (line.mnemonic.endsWith(".aas")) {
            assert line.args.length == 0;
            return new PatternResult("macro newA=eflags_af,newC=eflags_cf,newAl=al,newAh=ah,_ia32_aas,al=al,ah=ah,a=eflags_af",
                    "undef eflags_of", "undef eflags_sf", "undef eflags_zf", "undef eflags_pf");
        }
        throw new RuntimeException("Unknown line "+line);
    }

}
