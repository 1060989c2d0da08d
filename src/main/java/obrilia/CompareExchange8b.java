package obrilia;

import java.util.List;

/**
 * CMPXCHG8B
 * Compares the 64-bit value in EDX:EAX with the memory operand. If the values are equal, then this instruction stores the 64-bit value in ECX:EBX into the memory operand and sets the zero flag. Otherwise, this instruction resets the zero flag and loads the memory operand into EDX:EAX.
 */
public class CompareExchange8b extends BaseRule {

    protected CompareExchange8b() {
        super("^l\\.(lock )?cmpxchg8b$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.args.length == 1 : line;
        String dest = line.args[0];

        // ZF receives the success result, edx:eax is both the compared value and the output for the
        // memory value, and ecx:ebx is the new value.
        return new PatternResult("macro exchanged=eflags_zf,memValueHigh=edx,memValueLow=eax,_ia32_cmpxchg8b,addr=" + dest + ",cmpHigh=edx,cmpLow=eax,newValueHigh=ecx,newValueLow=ebx");
    }

}
