package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instruction emitter for M68k assembly text, the twin of Machine: registers d0-d7 and a0-a7,
 * "$hex" constants, "(aN)", "$x(aN)" and "$x(aN,dM.l)" memory and "$hex(loc)" locations. A data
 * register has three views, "d0" (long), "d0w" (word) and "d0b" (byte); the parser keeps them in
 * step. Address registers exist only as longs.
 */
public class DefaultParseOptions extends InstructionEmitter {
	/**
	 * Order matters: sortedRegisterNames numbers the registers in this order, so d0 is 0 and a7 is
	 * 15.
	 */
	private static final String[] REGISTERS = {"d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7", "a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7"};
	/**
	 * Mnemonics that are their own command, after the size suffix is dropped.
	 */
	private static final String[] COMMANDS = {"move", "movec", "lea", "lsl", "lsr", "asl", "asr", "rol", "ror", "roxl", "roxr",
		"add", "sub", "addx", "subx", "eor", "and", "or", "cmp", "tst", "btst", "ext", "neg", "negx", "not",
		"divs", "divu", "muls", "mulu", "bra", "jmp", "jmp2", "bsr", "jsr", "rts", "rte", "rtr", "nop",
		"push", "pop", "popd", "rlvs", "libcall", "macro", "reflect", "saveflags", "restoreflags", "undefflags",
		"data", "section", "dc", "ds", "unknown", "terminated"};
	/**
	 * Groups: 1 is the optional "$" displacement (may be negative), 2 the base register, 4 and 5
	 * the index register and its size. For example, "$10(a0,d1.w)" gives "$10", "a0", "d1" and
	 * "w".
	 */
	private static final Pattern MEMORY = Pattern.compile("^(\\$-?[0-9a-f]+)?\\(([a-z]+[0-9]*)(,([a-z]+[0-9]*)\\.([wl]))?\\)$");
	/**
	 * Matches every view ("d3", "d3w", "d3b") and the scratch names t0, t1 and tmpsrc0-9 with
	 * their views.
	 */
	private static final Pattern DATA_VIEW = Pattern.compile("^(d[0-7]|t[01]|tmpsrc[0-9])[wb]?$");
	/**
	 * "sp" is accepted here; getRegister maps it to a7.
	 */
	private static final Pattern ADDRESS = Pattern.compile("^(a[0-7]|sp|pc|aorig[0-9])$");

	/**
	 * The flags saveflags and restoreflags copy, the same set as allowedFlags.
	 */
	final Set flagNames;

	public DefaultParseOptions() {
		super(OperandSize.Long, OperandSize.Long);
		baseCommands = new String[] {"b", "db", "s"};
		extraCommands = new String[0];
		allowedFlags = new TreeSet<String>();
		allowedFlags.add("x");
		allowedFlags.add("n");
		allowedFlags.add("z");
		allowedFlags.add("v");
		allowedFlags.add("c");
		// The same set object, not a copy: a flag added to one is seen in the other.
		flagNames = allowedFlags;
		initialize();
	}

	@Override
	public void initialize() {
		// Conditions after "cmp src,dst" compare dst with src; negated entries name their
		// complement. t, f, mi, pl, vs and vc are read from the flags only.
		conditionCodes = new HashMap<>();
		conditionCodes.put("eq", new BinaryOperator("==", Signedness2.noSign, "z", getFlag("z")));
		conditionCodes.put("ne", new BinaryOperator("!=", Signedness2.noSign, "z", new NotExpr(getFlag("z")), "eq"));
		conditionCodes.put("cs", new BinaryOperator("u<", Signedness2.unsigned, "c", getFlag("c")));
		conditionCodes.put("cc", new BinaryOperator("u>=", Signedness2.unsigned, "c", new NotExpr(getFlag("c")), "cs"));
		OrExpr lowerOrSame = new OrExpr(getFlag("c"), getFlag("z"));
		conditionCodes.put("ls", new BinaryOperator("u<=", Signedness2.unsigned, "cz", lowerOrSame));
		conditionCodes.put("hi", new BinaryOperator("u>", Signedness2.unsigned, "cz", new NotExpr(lowerOrSame), "ls"));
		Expression2 notOverflow = new NotExpr(getFlag("v"));
		notOverflow.setBoolSize();
		Expression2 notNegative = new NotExpr(getFlag("n"));
		notNegative.setBoolSize();
		// Signed less is N != V.
		Expression2 less = new OrExpr(new AndExpr(getFlag("n"), notOverflow), new AndExpr(notNegative, getFlag("v")));
		less.setBoolSize();
		conditionCodes.put("lt", new BinaryOperator("s<", Signedness2.signed, "nv", less));
		conditionCodes.put("ge", new BinaryOperator("s>=", Signedness2.signed, "nv", new NotExpr(less), "lt"));
		OrExpr lessOrEqual = new OrExpr(less, getFlag("z"));
		conditionCodes.put("le", new BinaryOperator("s<=", Signedness2.signed, "nvz", lessOrEqual));
		conditionCodes.put("gt", new BinaryOperator("s>", Signedness2.signed, "nvz", new NotExpr(lessOrEqual), "le"));
		conditionCodes.put("mi", new BinaryOperator("minus", Signedness2.noSign, "n", getFlag("n"), null, true));
		conditionCodes.put("pl", new BinaryOperator("plus", Signedness2.noSign, "n", new NotExpr(getFlag("n")), "mi", true));
		conditionCodes.put("vs", new BinaryOperator("overflowSet", Signedness2.unknown, "v", getFlag("v"), null, true));
		conditionCodes.put("vc", new BinaryOperator("overflowClear", Signedness2.unknown, "v", new NotExpr(getFlag("v")), "vs", true));
		conditionCodes.put("t", new BinaryOperator("true", Signedness2.noSign, "", boolConst(true), null, true));
		conditionCodes.put("f", new BinaryOperator("false", Signedness2.noSign, "", boolConst(false), null, true));
		computeFreeFlags();
	}

	// ---- the names the M68k parser uses

	public Expression2 parse(String operand, AccessKind2 kind, int size) {
		// movea.w writes the whole address register (the source is sign-extended)
		if (kind == AccessKind2.WRITE && isAddressRegister(operand)) {
			size = 4;
		}
		return parseOperand(operand, kind, size);
	}

	public Expression2 parseUnsized(String operand, AccessKind2 kind) {
		return parseOperandAnySize(operand, kind);
	}

	/**
	 * The view of the given size of the data register that reg is a view of.
	 */
	public Register subRegister(Register reg, int size) {
		// For example, "d3w" with size 1 gives "d3b". An address register stays long whatever the
		// size.
		return getRegister(baseName(reg.getBareName()), size);
	}

	public Register flag(String name) {
		return getFlag(name);
	}

	public Register flagRegister(String name, boolean shadow) {
		return getFlagVariable(name, shadow);
	}

	public Set cmpFlagNames() {
		return getFreeFlags();
	}

	public String command(AsmLine line) {
		return getBaseCommand(line);
	}

	public String condition(AsmLine line) {
		return getCondition(line);
	}

	public int operandSize(AsmLine line) {
		return getOperandSize(line);
	}

	public boolean isDataRegister(String name) {
		// tmpsrc names match DATA_VIEW but are not counted as data registers; t0 and t1 are.
		return DATA_VIEW.matcher(name).matches() && !name.startsWith("tmpsrc");
	}

	public boolean isAddressRegister(String name) {
		return ADDRESS.matcher(name).matches();
	}

	public boolean isDataReg(Register reg) {
		return isDataRegister(reg.getBareName());
	}

	public boolean isAddressReg(Register reg) {
		return isAddressRegister(reg.getBareName());
	}

	public String resultRegisterName() {
		return "d0";
	}

	public int resultRegisterSize() {
		return 4;
	}

	public int addressSize() {
		return getPointerSize();
	}

	// ---- InstructionEmitter

	@Override
	protected String extractBaseCommand(String command) {
		String result = command.toLowerCase();
		if (result.startsWith("~")) {
			result = result.substring(1);
		}
		// "bra.s" and "move.l" both lose their two-character suffix here.
		if (result.endsWith(".b") || result.endsWith(".w") || result.endsWith(".l") || result.endsWith(".s")) {
			result = result.substring(0, result.length() - 2);
		}
		// Rules write commented nops, "nop transformed".
		if (result.startsWith("nop ")) {
			return "nop";
		}
		// Exact matches are returned as they stand, before the prefix tests below.
		for (String s : COMMANDS) {
			if (s.equals(result)) {
				return result;
			}
		}
		// The address, immediate and quick forms share the command of the plain one.
		if ("movea".equals(result) || "moveq".equals(result)) {
			return "move";
		}
		// For example, "addq" and "adda" give "add", "cmpi" and "cmpm" give "cmp", "andi" gives
		// "and".
		if (result.matches("^(add|sub|and|or|eor|cmp)[aiqm]$")) {
			return result.substring(0, result.length() - 1);
		}
		// "dbf" gives "db", "beq" gives "b" and "sne" gives "s". The rest must be a key of
		// conditionCodes, so "dbra" falls through unchanged.
		for (String base : new String[] {"db", "b", "s"}) {
			if (result.startsWith(base) && conditionCodes.containsKey(result.substring(base.length()))) {
				return base;
			}
		}
		// Any other mnemonic is kept as it is, and the parser keeps the line as a label.
		return result;
	}

	@Override
	public int getOperandSize(AsmLine line) {
		String mnemonic = line.mnemonic;
		if (mnemonic.endsWith(".b")) {
			return 1;
		}
		if (mnemonic.endsWith(".w")) {
			return 2;
		}
		// Unsuffixed, ".l" and ".s" mnemonics all count as long.
		return 4;
	}

	@Override
	public boolean isStackPointer(Expression2 register) {
		// "sp" is already mapped to a7 by getRegister, so only the a7 name is checked.
		return register instanceof Register && "a7".equals(((Register) register).getBareName());
	}

	@Override
	public boolean isRegisterName(String name) {
		// Unlike isDataRegister, tmpsrc names count here. "callresult" is the target
		// getRegisterNameFor gives for several results.
		return isAddressRegister(name) || DATA_VIEW.matcher(name).matches() || "callresult".equals(name);
	}

	@Override
	public boolean isAddressable(Expression2 expr) {
		return true;
	}

	@Override
	public Expression2 parseRegister(String name, int size) {
		// Sizes 4 and -1 fall through; getRegister returns address registers as longs.
		if (isAddressRegister(name) && (size == 1 || size == 2)) {
			// The low part of an address register is read through a narrowing.
			Expression2 result = new NarrowExpr(getRegister(name, 4));
			result.addSizeTrait2(size);
			return result;
		}
		return getRegister(name, size);
	}

	/**
	 * "(aN)", "$x(aN)", "$-x(aN)" and "$x(aN,dM.l)" give the address they name; a ".w" index is
	 * sign-extended.
	 */
	@Override
	protected Expression2 parseMemory(String name, AccessKind2 tag, int size) {
		Matcher m = MEMORY.matcher(name);
		if (!m.matches()) {
			throw new IllegalArgumentException("Unknown M68k operand '" + name + "'");
		}
		List terms = new ArrayList();
		terms.add(getRegister(m.group(2), 4));
		if (m.group(4) != null) {
			if ("w".equals(m.group(5))) {
				// The low word of the index is sign-extended to 4 bytes, so $fffe in d1w adds -2.
				Expression2 index = new SignExtend(parseRegister(m.group(4), 2));
				index.addSizeTrait2(4);
				terms.add(index);
			} else {
				terms.add(getRegister(m.group(4), 4));
			}
		}
		// A zero displacement, "$0(a0)", adds no term and gives the same tree as "(a0)".
		if (m.group(1) != null && hexValue(m.group(1).substring(1)) != 0) {
			terms.add(intConst(hexValue(m.group(1).substring(1)), 4));
		}
		// With no index and no displacement, the bare base register is returned, not a one-term
		// sum.
		if (terms.size() == 1) {
			return (Expression2) terms.get(0);
		}
		Expression2 result = new AddNode(terms);
		result.addSizeTrait2(4);
		return result;
	}

	@Override
	public Register getRegister(String name, int size) {
		String register = "sp".equals(name) ? "a7" : name;
		// An index register may carry its size, "d0.w" (the jmp2 lines of a jump table).
		if (register.length() > 2 && register.charAt(register.length() - 2) == '.') {
			register = register.substring(0, register.length() - 2);
		}
		if (!isRegisterName(register)) {
			throw new RuntimeException("Unknown register '" + name + "'");
		}
		// -1 returns the name as given, view included, with no size trait.
		if (size == -1) {
			return new Register(register);
		}
		Register result;
		// Address registers ignore the size asked for and are always long.
		if (isAddressRegister(register)) {
			result = new Register(register);
			result.addSizeTrait2(4);
			return result;
		}
		// The view follows the size, not the name passed: "d2b" with size 2 becomes "d2w". Any
		// size but 1 and 2 gives the long view.
		String base = baseName(register);
		if (size == 1) {
			result = new Register(base + "b");
		} else if (size == 2) {
			result = new Register(base + "w");
		} else {
			result = new Register(base);
		}
		result.addSizeTrait2(size);
		return result;
	}

	@Override
	protected boolean isImmediate(String name) {
		return name.startsWith("#");
	}

	/**
	 * "#$fffffff8" is -8 (hex is a 32-bit two's complement), "#8" is decimal, and "#$1000(loc)"
	 * is the address of the location.
	 */
	@Override
	public Expression2 parseImmediate(String name, int size) {
		assert name.startsWith("#") : name;
		String value = name.substring(1);
		if (isLocRelative(value)) {
			return parseLocOperand(value, size, AccessKind2.LEA);
		}
		long number = value.startsWith("$") ? hexValue(value.substring(1)) : Long.parseLong(value);
		// For example, $fffffff8 is 4294967288; minus 2^32 gives -8. Decimal values above
		// 0x7fffffff wrap the same way.
		if (number > 0x7fffffffL) {
			number -= 0x100000000L;
		}
		// -1 means no size was given.
		return size == -1 ? defaultIntConst(number) : intConst(number, size);
	}

	@Override
	protected Expression2 parseSymbol(String name, int size) {
		throw new RuntimeException("M68k operands have no symbols: " + name);
	}

	/**
	 * "$1000(loc)" or "$00001000.1(loc)" names a location in the program.
	 */
	@Override
	protected RegisterRef parseLocRegister(String name, int size) {
		// "#$1000(loc)" and "$1000(loc)" both reduce to "$1000"; the address parser gets "1000".
		String address = name.replace("(loc)", "").replace("#", "");
		assert address.startsWith("$") : name;
		return new RegisterRef(AddressFactory.parse(address.substring(1)));
	}

	@Override
	protected boolean isSymbol(String name) {
		return false;
	}

	@Override
	protected boolean isRegisterOperand(String name) {
		return isRegisterName(name);
	}

	@Override
	protected boolean isIndirect(String name) {
		// Loc-relative operands contain "(" but name locations, not memory.
		return name.contains("(") && !isLocRelative(name);
	}

	@Override
	public int getPointerSize() {
		return 4;
	}

	@Override
	public int getWordSize() {
		return 4;
	}

	@Override
	protected List splitOperands(String operands) {
		List result = new ArrayList();
		int depth = 0;
		int start = 0;
		// Commas inside parentheses belong to an indexed operand: "$4(a0,d1.l),d2" splits into
		// "$4(a0,d1.l)" and "d2". An empty string gives one empty operand.
		for (int i = 0; i < operands.length(); i++) {
			char c = operands.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				result.add(operands.substring(start, i));
				start = i + 1;
			}
		}
		result.add(operands.substring(start));
		return result;
	}

	@Override
	protected SortedMap sortedRegisterNames() {
		SortedMap result = new TreeMap();
		for (int i = 0; i < REGISTERS.length; i++) {
			result.put(i, REGISTERS[i]);
		}
		return result;
	}

	@Override
	protected String getPrefix() {
		return "ccr";
	}

	@Override
	public boolean isFlagRegister(Register register) {
		// Flag registers are named "ccr_" followed by the flag.
		return register.getBareName().startsWith(getPrefix() + "_");
	}

	@Override
	public String getName() {
		return "m68k";
	}

	/**
	 * The register that holds a value of the given size, always d0 (its views).
	 */
	@Override
	public String getRegisterName(int size) {
		return resultRegisterName();
	}

	@Override
	public int getRegisterCount() {
		return REGISTERS.length;
	}

	@Override
	public String formatRegister(Register register) {
		return register.getBareName();
	}

	@Override
	public List orderRegisters(Set registers) {
		Set names = new TreeSet();
		for (Object register : registers) {
			names.add(formatRegister((Register) register));
		}
		// a7 is never listed. The rest sort by name: "a0" before "d0", and "d0" before "d0b"
		// before "d0w".
		names.remove("a7");
		return new ArrayList(names);
	}

	/**
	 * t0 and t1 are the scratch data registers; a call with several results goes to callresult.
	 */
	@Override
	public String getRegisterNameFor(OperandKind2 kind, int size) {
		if (kind == OperandKind2.PUBLIC_1) {
			return "t0";
		} else if (kind == OperandKind2.PUBLIC_2) {
			return "t1";
		}
		return "callresult";
	}

	@Override
	public Register resizeRegister(Register register, int size) {
		return subRegister(register, size);
	}

	@Override
	public int getRegisterSize(String name) {
		// "d0b" is 1 and "d0w" is 2. Address registers, "callresult" and long views are 4.
		if (isDataRegister(name) && name.endsWith("b")) {
			return 1;
		}
		if (isDataRegister(name) && name.endsWith("w")) {
			return 2;
		}
		return 4;
	}

	@Override
	public String defaultRegisterName() {
		return resultRegisterName();
	}

	private static String baseName(String register) {
		// Only data views are stripped: "d5w" gives "d5" and "tmpsrc3b" gives "tmpsrc3"; other
		// names are kept whole.
		if (DATA_VIEW.matcher(register).matches() && (register.endsWith("w") || register.endsWith("b"))) {
			return register.substring(0, register.length() - 1);
		}
		return register;
	}

	private static long hexValue(String hex) {
		// Takes hex without the "$"; "-10" gives -16.
		return hex.startsWith("-") ? -Long.parseLong(hex.substring(1), 16) : Long.parseLong(hex, 16);
	}
}
