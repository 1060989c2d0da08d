/*
 * Pairs a register with an integer constant; TernaryRegionPass builds these from counter updates.
 */
package obrilia;

class ExprPair {
    final Register register;
    final IntConst expression;

    ExprPair(Register register, IntConst expression) {
        this.register = register;
        this.expression = expression;
    }
}
