/*
 * Holds the program whose signatures tell which call arguments are char pointers, and runs
 * StringLiteralReplacer over the method's expressions; the replacer calls back into
 * isSingleCharArg.
 */
package obrilia;

/** Replaces constant arguments of char pointer parameters in function calls by string literals. */
public class StringLiteralPass extends DecompilerPass {

	final AsmProgram method;

	public StringLiteralPass(AsmProgram method) {
		super("string_literals", "use string literals in function calls", PassRequirement.STATEMENTS);
		this.method = method;
	}

	@Override
	public void runPass(ProgressFactory passCount, MethodDecompiler d) {
		d.applyRewriter(new SelectiveRewriter(false, false, new ExprRewriter(new StringLiteralReplacer(this))));
	}

	/**
	 * True only for a pointer to an integer type of size 1.
	 */
	final boolean isSingleCharArg(Type type) {
		if (type instanceof PointerType) {
			Type innerType = ((PointerType) type).getInner();
			if (innerType instanceof IntType && ((IntType) innerType).getSize() == 1) {
				return true;
			}
		}
		return false;
	}
}
