/*
 * A Simplifier that swaps every expression equal to one register for a fixed replacement and
 * returns all others unchanged; SsaPass builds a new one for each value.
 */
package obrilia;

/**
 * Replaces occurrences of a register with its replacement.
 *
 */
class RegisterReplacer implements Simplifier {
    final Register register;
    final Expression2 replacement;
    final BasicBlock3 block;
    final SsaPass ssaPass;

    RegisterReplacer(SsaPass ssaPass, Register register, Expression2 replacement, BasicBlock3 block) {
        this.ssaPass = ssaPass;
        this.register = register;
        this.replacement = replacement;
        this.block = block;
    }

    @Override
    public Expression2 simplify(Expression2 element) {
        if (element.equals(register)) {
            // A null replacement means the block has no incoming value, so a read of the register
            // there fails, naming the register and the block index.
            if (replacement == null) {
                throw new RuntimeException("There is no replacement for " + register + " in block " + block.getIndex());
            }
            return replacement;
        } else {
            return element;
        }
    }

}
