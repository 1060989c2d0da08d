package obrilia;

public final class AllExpression extends Atom {

	/** Shared instance returned by copyAtom, so copies of this expression are the same object. */
	public static AllExpression ALL_INSTANCE = new AllExpression();

	public AllExpression() {
		register();
		setVoidSize();
	}

	@Override
	public String getText() {
		return "ALL";
	}

	@Override
	public String getDisplayName() {
		return "EXP-ALL()";
	}

	@Override
	protected boolean matchesSameKind(Atom other) {
		// All instances match each other, and the constant hash code keeps hashing consistent with
		// that.
		return true;
	}

	@Override
	public int hashCode() {
		return 938457287;
	}

	@Override
	protected Expression2 copyAtom() {
		return ALL_INSTANCE;
	}

}
