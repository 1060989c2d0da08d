/*
 * Turns lea and mov instructions that leave a 32-bit register unchanged into a nop. Every other
 * lea or mov is left alone by returning null.
 */
package obrilia;

import java.util.List;

/**
 * Replaces loads and moves of a register onto itself with a nop.
 */
public class NopMove extends BaseRule {

    protected NopMove() {
        super("^l\\.(lea|mov)$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        String text = line.text();
        // Matching compares the full line text exactly and covers only eax, ebx, ecx, edx, esi and
        // edi, so a text such as l.lea eax,ds:[eax+0x00] or one using ebp does not match.
        if ("l.lea eax,ds:[eax]".equals(text)||"l.lea ebx,ds:[ebx]".equals(text)||"l.lea ecx,ds:[ecx]".equals(text)||"l.lea edx,ds:[edx]".equals(text)||"l.lea esi,ds:[esi]".equals(text)||"l.lea edi,ds:[edi]".equals(text)||
        "l.lea eax,ds:[eax+0x0]".equals(text)||"l.lea ebx,ds:[ebx+0x0]".equals(text)||"l.lea ecx,ds:[ecx+0x0]".equals(text)||"l.lea edx,ds:[edx+0x0]".equals(text)||"l.lea esi,ds:[esi+0x0]".equals(text)||"l.lea edi,ds:[edi+0x0]".equals(text)||
        "l.mov eax,eax".equals(text)||"l.mov ebx,ebx".equals(text)||"l.mov ecx,ecx".equals(text)||"l.mov edx,edx".equals(text)||"l.mov esi,esi".equals(text)||"l.mov edi,edi".equals(text)) {
            return new PatternResult("nop");
        }
        return null;
    }

}
