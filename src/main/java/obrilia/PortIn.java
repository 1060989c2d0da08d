package obrilia;

import java.util.List;

/**
 * input from port
 * IN AL,imm8
 * IN AX,imm8
 * IN EAX,imm8
 * IN AL,DX
 * IN AX,DX
 * IN EAX,DX
 */
public class PortIn extends BaseRule {

    protected PortIn() {
        super("^[lw]\\.in$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.args.length == 2;
        String dest = line.args[0];
        String port = line.args[1];
        String BWL;
        // Width comes from the destination register; any other destination throws an exception.
        if ("al".equals(dest)) {
            BWL = "B";
        } else if ("ax".equals(dest)) {
            BWL = "W";
        } else if ("eax".equals(dest)) {
            BWL = "L";
        } else {
            throw new RuntimeException();
        }
        // The port is passed through unchanged, whether an immediate value or dx.
        return new PatternResult("macro result="+dest+",_ia32_in"+BWL+",port=" + port);
    }


}
