/*
 * A leaf standing for a value that is not modeled. Every instance matches every other and all
 * share one fixed hash, so they act as a single value.
 */
package obrilia;

public final class NotModeled extends NullaryExpression {
	public NotModeled() {
		register();
	}

	@Override
	public String getText() {
		return "NOTMODELED";
	}

	@Override
	public String getDisplayName() {
		return "EXP-NOTMODELED()";
	}

	@Override
	protected boolean matchesSameKind(Atom that) {
		return true;
	}

	@Override
	public int hashCode() {
		return 91848127;
	}

	@Override
	protected Expression2 copyAtom() {
		return new NotModeled();
	}
}
