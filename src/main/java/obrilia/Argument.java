/*
 * Represents a function argument as an expression leaf identified only by its index. Equality and
 * hashing use the index alone, so the name is display text. Each constructor sets both fields
 * before calling register(), and copyAtom rebuilds the same index and name.
 */
package obrilia;

/**
 * A strongly typed function argument.
 */
public final class Argument extends Atom implements AddressableExpression {
	private int index;
	private String argName;

	public Argument(int index) {
		// The default name is ARG_ plus the index, so index 2 gives ARG_2.
		this(index, "ARG_" + index);
	}

	public Argument(int index, String argName) {
		assert argName != null : index;
		assert argName.trim().length() > 0 : index;
		this.index = index;
		this.argName = argName;
		register();
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getText() {
		return argName;
	}

	@Override
	public String getDisplayName() {
		return "ARG(" + index + ')';
	}

	@Override
	protected boolean matchesSameKind(Atom that) {
		Argument other = (Argument) that;
		return this.index == other.index;
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	protected Expression2 copyAtom() {
		return new Argument(index, argName);
	}
}
