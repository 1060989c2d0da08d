/*
 * Models a register as a leaf whose identity, hash and ordering all come from its name string. The
 * one-argument constructor builds a base register named reg_ plus the given name. The (Register,
 * int) constructor derives a non-base register from a base one by appending an underscore and the
 * position, so reg_a with 2 gives reg_a_2.
 */
package obrilia;

/**
 * A strongly typed register.
 */
public final class Register extends Atom implements Comparable {
	private final String name;
	private final boolean base;

	public Register(String name) {
		this.base = true;
		this.name = "reg_" + name;
		register();
	}

	public Register(String name, String registerName) {
		this.base = false;
		this.name = name;
		register();
	}

	public Register(Register reg, int pos) {
		if (!reg.isBase()) {
			throw new RuntimeException("Register " + reg + " is not a base form.");
		}

		boolean ok = pos != -1;
		assert ok;
		this.base = false;
		this.name = reg.name + "_" + pos;
		register();
	}

	/**
	 * Used by copyAtom to keep name and base flag exactly as they are.
	 */
	private Register(String name, boolean base) {
		this.name = name;
		this.base = base;
		register();
	}

	public String getDefaultPointerSize() {
		return name;
	}

	@Override
	public String getText() {
		return getDefaultPointerSize();
	}

	@Override
	public String getDisplayName() {
		return "REGISTER(" + ExpressionPrinter.quote(name) + ')';
	}

	public boolean isBase() {
		return base;
	}

	@Override
	protected boolean matchesSameKind(Atom that) {
		Register other = (Register) that;
		return name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	protected Expression2 copyAtom() {
		return new Register(name, base);
	}

	public String getBareName() {
		// Strips reg_, so reg_a gives a; the assertion requires the prefix.
		assert name.startsWith("reg_");
		return name.replace("reg_", "");
	}

	public int compareRegister(Register that) {
		return this.name.compareTo(that.name);
	}

	/**
	 * Casts to Register, so comparing with any other type throws ClassCastException; the order is
	 * lexicographic by name.
	 */
	@Override
	public int compareTo(Object o) {
		return compareRegister((Register) o);
	}
}
