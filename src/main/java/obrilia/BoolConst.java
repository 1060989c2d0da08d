/*
 * A boolean constant atom printed as 1 or 0. Two instances match when their values are equal, and
 * hashCode adds 0 or 1 to the class hash so matching constants hash alike.
 */
package obrilia;

public final class BoolConst extends Expression
{
	private final boolean value;
	
	public BoolConst(boolean newValue)
	{
		value = newValue;
		register();
	}
	
	public boolean getValue()
	{
		return value;
	}
	
	@Override
	public String getText()
	{
		return (value) ? ("1") : ("0");
	}
	
	@Override
	public String getDisplayName()
	{
		return "BOOL(" + value + ')';
	}
	
	@Override
	protected boolean matchesSameKind(Atom a)
	{
		BoolConst u = (BoolConst)a;
		return value == u.value;
	}
	
	@Override
	public int hashCode()
	{
		return getClass().hashCode() + ((value) ? (1) : (0));
	}
	
	@Override
	protected Expression2 copyAtom()
	{
		return new BoolConst(value);
	}
}
