/*
 * Models a named local variable as a leaf whose identity and hash come from the raw source string.
 * getText returns that string quoted by StringUtil2, and getDisplayName quotes the result once
 * more through ExpressionPrinter.
 */
package obrilia;

/**
 * A strongly typed local variable.
 */
public final class Variable2 extends Atom {
	/**
	 * Holds the raw text used for equality and hashing.
	 */
	private final String source;
	private final String label;

	public Variable2(String source) {
		assert source != null;
		this.source = source;
		label = StringUtil2.quote(source);
		register();
	}

	@Override
	public String getText() {
		return label;
	}

	@Override
	public String getDisplayName() {
		return ExpressionPrinter.quote(label);
	}

	@Override
	protected boolean matchesSameKind(Atom that) {
		Variable2 other = (Variable2) that;
		return this.source.equals(other.source);
	}

	@Override
	public int hashCode() {
		return source.hashCode();
	}

	@Override
	protected Expression2 copyAtom() {
		return new Variable2(source);
	}

	public String getSource() {
		return source;
	}
}
