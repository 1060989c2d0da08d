/*
 * Folds each IsDefined test on a register to a boolean constant. The constant is chosen by the
 * class of the value that the ValueIndex records as that register's definition.
 */
package obrilia;

class IsDefEvaluator implements Simplifier {
    final ValueIndex values;
    final IsDefRemovalPass owner;

    IsDefEvaluator(IsDefRemovalPass owner, ValueIndex values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public Expression2 simplify(Expression2 input) {
        if (input instanceof IsDefined) {
            final Expression2 arg = ((IsDefined) input).getChild(0);
            // The argument must be a Register with a recorded definition, since getDefinitionValue
            // is called on the lookup result directly.
            assert arg instanceof Register;
            final Expression2 val = values.getDefinition((Register) arg).getDefinitionValue();

            // The instanceof tests run in order, so the first listed class that matches decides.
            // Only a NullaryExpression value yields false; every other listed class yields true.
            if (val instanceof CompareExpr) {
                return InstructionEmitter.constant(true);
            } else if (val instanceof NullaryExpression) {
                return InstructionEmitter.constant(false);
            } else if (val instanceof Expression) {
                return InstructionEmitter.constant(true);
            } else if ((val instanceof AndExpr)
                    || (val instanceof OrExpr)
                    || (val instanceof XorExpr)) {
                return InstructionEmitter.constant(true);
            } else if (val instanceof FunctionCall) {
                return InstructionEmitter.constant(true);
            } else if (val instanceof ExtractExpr) {
                return InstructionEmitter.constant(true);
            } else {
                throw new RuntimeException("Can not resolve " + input
                        + " since " + val.getClass() + " is not handled.");
            }
        }

        return input;
    }
}
