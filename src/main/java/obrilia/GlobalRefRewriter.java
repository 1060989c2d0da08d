/*
 * Replaces an address operand with a named variable for the global symbol found at that address.
 * It also attaches the global's initializer as an annotation. Only the left operand supplies the
 * address; the right one is never read.
 */
package obrilia;

class GlobalRefRewriter extends BinaryFolder {
    final SymbolTable symbols;
    final BasicBlock3 owner;

    GlobalRefRewriter(BasicBlock3 owner, SymbolTable symbols) {
        this.owner = owner;
        this.symbols = symbols;
    }

    @Override
    public Expression2 combine(Expression2 left, Expression2 right) {
        long offset;
        if (left instanceof IntConst) {
            offset = ((IntConst) left).getLongValue();
        } else if (left instanceof RegisterRef) {
            // For a register reference, the register object is cast to Address and its raw address
            // is used as the offset.
            offset = (((Address)((RegisterRef) left).getRegister())).address;
        } else {
            // Any other operand kind has no address to resolve, so it aborts with an unchecked
            // exception.
            throw new RuntimeException();
        }
        final AsmOwner symbol = symbols.findSymbol(AddressFactory.fromOffset(offset), SymbolKind.GLOBAL);
        if (symbol != null) {
            final VariableExpression result = new VariableExpression(symbol.getName());
            // Marks the original operand as equal to the new variable.
            result.addEqualTrait(left);
            // The global is looked up in the owner's program by the same offset; its initializer
            // is attached under the key initializer only when it is present.
            final GlobalSymbol global = owner.program.getGlobal(offset);
            if (global.getInitializer() != null) {
                result.annotate(global.getInitializer(), "initializer");
            }
            return result;
        } else {
            // No global symbol at the offset also aborts.
            throw new RuntimeException();
        }
    }
}
