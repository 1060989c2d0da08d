package obrilia;

/**
 * Defines Either a variable or the address of a memory with the expression that calculates the value of the variable.
 * 
 *   Index   The global number of the variable
 *   Exp     The expression that assigns the variable
 *   Value   For which value this case happens
 * 
 */
public class VariableDefinition {

	private int index;
	private final DefinitionType type;
	private final Expression2 exp;
	private final BitVector value;
	private final Signedness3 sign;
	
	public static Signedness3 signOf(Expression2 exp) {
		if (exp instanceof SignedMarker) {
			return Signedness3.SIGNED;
		} 
		else if (exp instanceof UnsignedMarker) {
			// UnsignedMarker yields SIGNED here, same as SignedMarker.
			return Signedness3.SIGNED;		
		}
		return Signedness3.UNDEF;
	}
	
	public Signedness3 getSign() {
		return sign;
	}
	
	public CondCode getCmpType(ComparisonOp type) {
		return CondCode.of(type, getSign());
	}
	
	public boolean isCompatible(VariableDefinition other) {
		Signedness3 a = getSign();
		Signedness3 b = other.getSign();
		// UNDEF is compatible with any sign; two known signs must be equal.
		return a == Signedness3.UNDEF || b == Signedness3.UNDEF || a == b; 
	}

	public VariableDefinition(DefinitionType type, Expression2 exp, BitVector value) {
		this.exp = exp;
		this.type = type;
		this.value = value;
		this.sign = computeSign(type, exp);
	}
	
	private Signedness3 computeSign(DefinitionType type,  Expression2 exp) {
		Signedness3 sign = signOf(exp);
		// A Less definition without a known sign defaults to SIGNED
		if (type == DefinitionType.Less && sign == Signedness3.UNDEF) {
			sign = Signedness3.SIGNED;
		}
		return sign;
	}
	
	public VariableDefinition(Expression2 exp) {
		// ExpOnly definitions carry a zero BitVector built from the expression.
		this(DefinitionType.ExpOnly, exp, BitVector.of(exp, 0L));
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
	
	public DefinitionType getType() {
		return type;
	}

	public BitVector getValue() {
		return value;
	}
	
	public Expression2 getExp() {
		return exp;
	}
	
	@Override 
	public String toString() {
		return "VariableDefinition{"+
				"index=" +index+	
				", type=" +type+	
						", exp=" + exp +
						", value=" + (sign == Signedness3.SIGNED ? value.signedString() : value.toDecimalString()) +
						'}';
	}

	
	
}
