/*
 * An atom holding one CondCode operator, built either from the code itself or from a symbol
 * matched against each CondCode's signed symbol. It carries a size trait of 1, prints the
 * operator's symbol, and matches and hashes by the operator alone.
 */
package obrilia;

public final class CompareOpConst extends Atom
{
	private final CondCode op;
	
	public static CondCode fromSymbol(String unsignedSymbol)
	{
		for (CondCode op : CondCode.values())
			if (op.getSignedSymbol().equals(unsignedSymbol))
				return op;
		
		// A symbol that no code matches stops construction here, so an atom is never built without
		// an operator.
		throw new RuntimeException("Unknown compare '" + unsignedSymbol + "'.");
	}
	
	public CompareOpConst(CondCode newOp)
	{
		op = newOp;
		register();
		
		addSizeTrait2(1);
	}
	
	public CompareOpConst(String newUnsignedSymbol)
	{
		this(fromSymbol(newUnsignedSymbol));
	}
	
	@Override
	public String getText()
	{
		return op.getSymbol();
	}
	
	@Override
	public String getDisplayName()
	{
		return op.name().replace('_', '-') + "()";
	}
	
	public CondCode getOp()
	{
		return op;
	}

	@Override
	protected boolean matchesSameKind(Atom a)
	{
		CompareOpConst u = (CompareOpConst)a;
		return op == u.op;
	}
	
	@Override
	public int hashCode()
	{
		return op.hashCode();
	}
	
	@Override
	protected Expression2 copyAtom()
	{
		return new CompareOpConst(op);
	}
}
