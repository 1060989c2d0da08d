/*
 * Expands pushad, pusha, popad and popa into sequences of single-register pushes or pops. The
 * pattern accepts every push and pop mnemonic, and any mnemonic other than these four returns
 * null, so ordinary push and pop lines are not rewritten here.
 */
package obrilia;

import java.util.List;

/**
 * Push/Pop All
 */
public class PushPopAll extends BaseRule {

    protected PushPopAll() {
        super("^.\\.(push|pop).*$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        if ("l.pushad".equals(line.mnemonic)) {
            assert line.operands.length == 0;
            PatternResult m = new PatternResult();
            // The stack pointer is copied into etp before the first push, so the value pushed in
            // the stack pointer's slot is the one from before pushad began.
            m.addReplacements("~l.mov etp,esp");
            m.addReplacements("l.push eax");
            m.addReplacements("l.push ecx");
            m.addReplacements("l.push edx");
            m.addReplacements("l.push ebx");
            m.addReplacements("l.push etp");
            m.addReplacements("l.push ebp");
            m.addReplacements("l.push esi");
            m.addReplacements("l.push edi");
            return m;
        } else if ("w.pusha".equals(line.mnemonic)) {
            assert line.operands.length == 0;
            PatternResult m = new PatternResult();
            // The 16-bit form saves sp into tp for the same reason and then pushes the same
            // register order with word-sized registers.
            m.addReplacements("~w.mov tp,sp");
            m.addReplacements("w.push ax");
            m.addReplacements("w.push cx");
            m.addReplacements("w.push dx");
            m.addReplacements("w.push bx");
            m.addReplacements("w.push tp");
            m.addReplacements("w.push bp");
            m.addReplacements("w.push si");
            m.addReplacements("w.push di");
            return m;
        } else if ("l.popad".equals(line.mnemonic)) {
            assert line.operands.length == 0;
            PatternResult m = new PatternResult();
            // Pops begin with edi, the last register pushed by the pushad expansion, and end with
            // eax.
            m.addReplacements("l.pop edi");
            m.addReplacements("l.pop esi");
            m.addReplacements("l.pop ebp");
            m.addReplacements("l.pop ebx");
            m.addReplacements("l.pop ebx");
            m.addReplacements("l.pop edx");
            m.addReplacements("l.pop ecx");
            m.addReplacements("l.pop eax");
            return m;
        } else if ("w.popa".equals(line.mnemonic)) {
            assert line.operands.length == 0;
            PatternResult m = new PatternResult();
            // The 16-bit pops begin with di and end with ax, using the same slot order as popad.
            m.addReplacements("w.pop di");
            m.addReplacements("w.pop si");
            m.addReplacements("w.pop bp");
            m.addReplacements("w.pop bx");
            m.addReplacements("w.pop bx");
            m.addReplacements("w.pop dx");
            m.addReplacements("w.pop cx");
            m.addReplacements("w.pop ax");
            return m;
        } else {
            return null;
        }
    }

}
