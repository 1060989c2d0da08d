/*
 * Turns an argument slot into an address expression for an argument of the width its specifier
 * encodes.
 */
package obrilia;

class SizedRegisterReplacer extends RegisterReplacer2 {
    SizedRegisterReplacer(ProcedureContext target) {
        super(target);
    }


    @Override
    protected Expression2 createRegister(int registerOffset, int registerSpecifier) {
        int size;
        // Specifier 3 means 1 byte, 2 means 2 and 0 means 4, while 1 or any other value throws; a
        // rebased offset of 6 in a width-4 layout gives specifier 2, so argument 1 at size 2.
        if (registerSpecifier == 3) {
            size = 1;
        } else if (registerSpecifier == 2) {
            size = 2;
        } else {
            if (registerSpecifier != 0) {
                throw new IllegalArgumentException("Bad " + registerSpecifier);
            }

            size = 4;
        }

        Argument arg = this.target.getArgument(registerOffset, size);
        Expression2 ae = new AddressExpression(arg);
        ae.setDefaultSize();
        return ae;
    }
}
