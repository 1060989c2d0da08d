/*
 * Replaces cpuid with one macro that takes EAX as input and writes results to EAX, EBX, ECX and
 * EDX.
 */
package obrilia;

import java.util.List;

/**
 * CPUID — CPU Identification
 */
public class Cpuid extends BaseRule {

    protected Cpuid() {
        super("^l\\.cpuid$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.args.length == 0 : line;
        return new PatternResult("macro res1=eax,res2=ebx,res3=ecx,res4=edx,_ia32_cpuid,value=eax");
    }

}
