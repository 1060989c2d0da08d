package obrilia;

import java.util.List;

/**
 * CMPXCHG
 * Compares the value in the AL, AX or EAX register with the first operand (destination operand). If the two values are equal, the second operand (source operand) is loaded into the destination operand. Otherwise, the destination operand is loaded into the AL, AX or EAX register.
 */
public class CompareExchange extends BaseRule {
    final Ia32ArrayRules program;

    protected CompareExchange(Ia32ArrayRules program) {
        super("^[wl]\\.(lock )?cmpxchg$");
        this.program = program;
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.args.length == 2 : line;
        String dest = line.args[0];
        String src = line.args[1];
        // The source must be a register because its size determines which accumulator is used.
        assert program.settings.isRegister(src);

        String accu;
        String BWL;
        String temp;
        // Accumulator and macro suffix follow the source register width; any other size throws an
        // exception.
        if (program.settings.getRegisterSize(src) == 1) {
            accu = "al";
            BWL = "B";
            temp = "tl";
        } else if (program.settings.getRegisterSize(src) == 2) {
            accu = "ax";
            BWL = "W";
            temp = "tp";
        } else if (program.settings.getRegisterSize(src) == 4) {
            accu = "eax";
            BWL = "L";
            temp = "etp";
        } else {
            throw new RuntimeException();
        }

        // Dest equal to the accumulator would make the macro assign accu twice, so only the
        // compare is emitted.
        if (dest.equals(accu)) {
            // edge case where dest is the accumulator but we can't assign twice
            return new PatternResult("cmp " + accu + "," + accu);
        }
        // A macro writes registers only, so a memory destination goes through a temporary.
        boolean viaTemp = !program.settings.isRegister(dest);
        String target = viaTemp ? temp : dest;
        // The cmp accu,dest line comes first, ahead of the exchange macro.
        PatternResult result = new PatternResult("cmp " + accu + "," + dest);
        if (viaTemp) {
            result.addReplacements("~mov " + temp + "," + dest);
        }
        result.addReplacements("macro dest=" + target + ",accu=" + accu + ",_ia32_cmpxchg" + BWL + ",accu=" + accu + ",src=" + src + ",dest=" + target);
        if (viaTemp) {
            result.addReplacements("~mov " + dest + "," + temp);
        }
        return result;
    }

}
